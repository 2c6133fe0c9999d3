/*
 * Key lists for the payment request: the extras that feed the hash, and the extras dropped before
 * the request goes out.
 */
package params;

public final class PaymentParams {

    /**
     * The request values that the payment hash covers, in order, after the password.
     */
    public static final String[] HASH_KEYS = {
            "ServiceID",
            "PaymentID",
            "MerchantReturnURL",
            "Amount",
            "CurrencyCode"
    };

    /**
     * Keys that never go to the gateway: the password, and the keys that only steer this SDK.
     */
    public static final String[] REMOVED_KEYS = {
            "Password",
            "PaymentGateway",
            "eMandateGateway",
            "TriggerReturnURL",
            "ExitTitle",
            "ExitMessage",
            "cardPageEnabled",
            "CustConsent",
            "TokenizeRequired",
            "CVVOptional",
            "CardHolderOptional"
    };

    /**
     * Holds only constants; the private constructor prevents instances.
     */
    private PaymentParams() {
    }
}
