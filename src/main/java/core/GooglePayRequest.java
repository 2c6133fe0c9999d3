/*
 * Builds a Google Pay API 2.0 payment data request with a single card method (Visa and Mastercard,
 * PAN or 3DS cryptogram), tokenized through a payment gateway. Constructing an instance is the
 * only thing that builds this data, and each construction overwrites the two static fields. The
 * static getters therefore return whatever the latest construction stored, or empty JSON if
 * nothing has been constructed yet. A later instance replaces an earlier one's request for every
 * caller.
 */
package core;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Pay payment data request of the page's current payment: the gateway and its merchant
 * from the Google Pay URL's query, the amount and currency from the payment extras. The page asks
 * for one payment at a time: the newest request is the one that PaymentViewModel sends.
 */
public class GooglePayRequest {

    /**
     * Shared by every instance; each construction assigns new objects here rather than changing
     * the old ones.
     */
    private static JSONArray allowedPaymentMethods = new JSONArray();
    private static JSONObject paymentDataRequest = new JSONObject();

    public GooglePayRequest(String googlePayUrl, Bundle paymentBundle) throws JSONException {
        // A gateway or merchant ID missing from the query is null, and JSONObject.put with a null
        // value removes the key, so the parameters then lack that entry.
        Uri uri = Uri.parse(googlePayUrl);
        JSONObject tokenization = new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", uri.getQueryParameter("gateway"))
                        .put("gatewayMerchantId", uri.getQueryParameter("gatewayMerchantId")));
        JSONObject card = new JSONObject()
                .put("type", "CARD")
                .put("parameters", new JSONObject()
                        .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                        .put("allowedCardNetworks", new JSONArray().put("MASTERCARD").put("VISA")))
                .put("tokenizationSpecification", tokenization);
        allowedPaymentMethods = new JSONArray().put(card);
        // Amount and CurrencyCode are read from the extras as strings; a missing one is null, so
        // its key is left out of transactionInfo.
        paymentDataRequest = new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", allowedPaymentMethods)
                .put("transactionInfo", new JSONObject()
                        .put("totalPrice", paymentBundle.getString("Amount"))
                        .put("totalPriceStatus", "FINAL")
                        .put("currencyCode", paymentBundle.getString("CurrencyCode")));
    }

    public static JSONArray getAllowedPaymentMethods() {
        return allowedPaymentMethods;
    }

    public static JSONObject getPaymentDataRequest() {
        return paymentDataRequest;
    }
}
