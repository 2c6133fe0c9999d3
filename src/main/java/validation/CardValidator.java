/*
 * Luhn checksum validation for card numbers made only of digits.
 */
package validation;

public final class CardValidator {

    private CardValidator() {
    }

    /**
     * Luhn check of a card number given as digits only.
     */
    public static boolean isValid(String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Starting from the rightmost digit, every second digit is doubled and reduced by 9 when
        // above 9. For example, 4111111111111111 sums to 30 and is valid, while 4111111111111112
        // sums to 31.
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            char c = cardNumber.charAt(i);
            // A space, a dash or any other non-digit makes the number invalid.
            if (!Character.isDigit(c)) {
                return false;
            }
            int d = c - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
