/*
 * Sends a transaction status query to a payment gateway and reports the outcome to a
 * QueryCallback. executeQuery copies the caller's Bundle and reads the gateway URL and password
 * from it. buildQueryUrl then builds a GET URL, possibly recomputing HashValue as a SHA-256 of the
 * password plus selected fields, and a Volley StringRequest is queued. Volley's reply reaches
 * onResponse, which turns a query-string body into a QueryResult, or onErrorResponse; either path
 * makes one callback call. getInstance hands out one shared object, after first refusing rooted or
 * emulated devices while EmulatorFlags is enabled.
 */
package payment.query;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import callback.QueryCallback;

import java.io.IOException;
import java.util.Objects;

import model.QueryResult;

import params.QueryParams;

import res.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public final class PaymentQuery {

    /**
     * Created lazily by getInstance; the class has no other fields, so every caller shares an
     * object with no state.
     */
    private static PaymentQuery instance;

    private PaymentQuery() {
    }

    private String buildQueryUrl(Context context,
                                 Bundle request,
                                 String password,
                                 String paymentGateway,
                                 String[] hashKeys,
                                 String[] removedKeys) {
        Uri.Builder uriBuilder = Uri
                .parse(paymentGateway)
                .buildUpon();

        // Hash input is the password followed by the values of hashKeys in array order. Reordering
        // them changes the digest.
        StringBuilder hashInput = new StringBuilder();

        // Defaults to the caller's QueryHashValue, which is replaced only when a password is
        // present and the digest succeeds.
        String hashValue = request.getString("QueryHashValue");

        try {
            // Password is never null here because getPassword returns "" instead, so only a
            // non-empty password triggers local hashing.
            if (!password.isEmpty()) {
                hashInput.append(password);

                for (String key : hashKeys) {
                    // A missing key appends the text "null", as StringBuilder does for a null
                    // String: password "pw" with values "A" and missing gives "pwAnull".
                    hashInput.append(request.getString(key));
                }
                String sha256 = PaymentUtils.sha256Hex(hashInput.toString());
                // sha256Hex returns null if SHA-256 is unavailable; requireNonNull then throws,
                // the catch below logs it, and hashValue keeps the QueryHashValue default.
                hashValue = Objects.requireNonNull(sha256).trim();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Removal runs after hashing, so a key listed in both arrays still feeds the digest but is
        // left out of the URL.
        for (String key : removedKeys) {
            request.remove(key);
        }

        // Every key not removed is sent; getString gives null for values that are not Strings.
        for (String k : request.keySet()) {
            uriBuilder.appendQueryParameter(k, request.getString(k));
        }

        // hashValue is null here when the request had no QueryHashValue and no password was set.
        uriBuilder.appendQueryParameter("HashValue", hashValue);
        // Appended after hashing, so the sdk value is never part of the digest.
        uriBuilder.appendQueryParameter("sdk", context.getString(R.string.sdk_version));

        return uriBuilder.build().toString();
    }

    /**
     * Synchronized so concurrent first calls share one instance. The device check runs on every
     * call, not only the first.
     */
    public static synchronized PaymentQuery getInstance(Context context) {
        EmulatorUtils emulatorUtils = new EmulatorUtils(context);
        // With the flag on, the refusal reaches the caller as a RuntimeException wrapping the
        // message, and no instance is returned.
        if (emulatorUtils.isRootedOrEmulator()) {
            if (EmulatorFlags.isEnabled()) {
                try {
                    throw new Exception("eGHL-SDK cannot run on rooted device or emulator.");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Created only after the first passing check; later passing calls return the same object.
        if (instance == null) {
            instance = new PaymentQuery();
        }
        return instance;
    }

    private boolean isHtmlResponse(String response) {
        // Only an exact, case-sensitive "<!DOCTYPE html>" prefix counts; other HTML bodies fall
        // through to query-string parsing.
        return response.startsWith("<!DOCTYPE html>");
    }

    private void onResponse(QueryCallback callback, String response) {
        AppLog.debug("EGHL", "onResponse: " + response);

        IOException exp;

        // A null or empty body fails without any parsing.
        if (TextUtils.isEmpty(response)) {
            exp = new IOException("No Response body from server");
        } else {
            if (!isHtmlResponse(response)) {
                // the response body is a query string
                Uri uri = Uri.parse("?" + response);
                String stat = uri.getQueryParameter("TxnStatus");
                String exist = uri.getQueryParameter("TxnExists");
                String desc = uri.getQueryParameter("QueryDesc");
                String msg = uri.getQueryParameter("TxnMessage");
                QueryResult result = new QueryResult();
                result.setTxnExists(exist);
                result.setTxnStatus(stat);
                result.setQueryDesc(desc);
                result.setTxnMessage(msg);
                // uriToJson returns "" when conversion fails, which sends the raw body into
                // RawResponse instead.
                String jsonResp = PaymentUtils.uriToJson(uri);
                if (!TextUtils.isEmpty(jsonResp)) {
                    result.setRawResponse(jsonResp);
                } else {
                    result.setRawResponse(response);
                }
                callback.onSuccess(result);
                return;
            } else {
                exp = new IOException("Unexpected response from the server");
            }
        }

        callback.onFailure(exp);
    }

    /**
     * The VolleyError is passed to the callback as is, before it is logged.
     */
    private static void onErrorResponse(QueryCallback callback, VolleyError error) {
        callback.onFailure(error);
        AppLog.error("EGHL", "onErrorResponse: ", error);
    }

    public void executeQuery(Context context,
                             Bundle request,
                             QueryCallback responseCallback) {
        AppLog.debug("EGHL", "executeQuery: ");
        // Works on a copy so the removals in buildQueryUrl leave the caller's Bundle intact.
        Bundle requestCopy = new Bundle(request);
        String gateway = getPaymentGateway(requestCopy);
        String password = getPassword(requestCopy);

        // A new RequestQueue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        String url = buildQueryUrl(context, requestCopy, password, gateway, QueryParams.HASH_KEYS, QueryParams.REMOVED_KEYS);
        AppLog.debug("EGHL", "Query: " + url);

        Request<String> queryRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> onResponse(responseCallback, response),
                error -> onErrorResponse(responseCallback, error)
        );

        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        queryRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(queryRequest);
    }

    public String getPassword(Bundle bundle) {
        // Gives "" rather than null for a missing or empty Password, which buildQueryUrl relies on
        // when it calls isEmpty.
        return !TextUtils.isEmpty(bundle.getString("Password")) ? bundle.getString("Password") : "";
    }

    public String getPaymentGateway(Bundle bundle) {
        return !TextUtils.isEmpty(bundle.getString("PaymentGateway")) ? bundle.getString("PaymentGateway") : "";
    }
}
