/*
 * Static switch, true by default, that decides whether PaymentQuery rejects rooted or emulated
 * devices.
 */
package payment.query;

public class EmulatorFlags {

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
