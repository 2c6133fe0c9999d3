// Stand-in for Google Pay, a billing service that can't be had here: see README, "Stand-ins".
package com.google.android.gms.wallet.button;

public class ButtonOptions {

    private String allowedPaymentMethods;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final ButtonOptions options = new ButtonOptions();

        public Builder setAllowedPaymentMethods(String allowedPaymentMethods) {
            options.allowedPaymentMethods = allowedPaymentMethods;
            return this;
        }

        public ButtonOptions build() {
            return options;
        }
    }
}
