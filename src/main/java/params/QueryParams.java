/*
 * Key lists for a payment query: the values that feed the hash, and the keys dropped before the
 * query is sent, QueryHashValue among them.
 */
package params;

public final class QueryParams {

    /**
     * The request values that the query hash covers, in order, after the password.
     */
    public static final String[] HASH_KEYS = {
            "ServiceID",
            "PaymentID",
            "Amount",
            "CurrencyCode"
    };

    /**
     * Keys that never go to the gateway.
     */
    public static final String[] REMOVED_KEYS = {
            "Password",
            "PaymentGateway",
            "QueryHashValue"
    };

    private QueryParams() {
    }
}
