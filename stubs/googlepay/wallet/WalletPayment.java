// Stand-in for Google Pay, a billing service that can't be had here: see README, "Stand-ins".
package wallet;

/**
 * The payment data that Google Pay gives for a paid request, as JSON.
 */
public class WalletPayment {

    private final String json;

    public WalletPayment(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
