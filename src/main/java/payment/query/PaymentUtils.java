/*
 * Helpers for the payment flow: building payment and e-mandate URLs from a request Bundle, SHA-256
 * hex digests, turning a query into JSON, and small Android utilities. Both URL builders copy the
 * Bundle, drop PaymentParams.REMOVED_KEYS, and append each non-empty value. When HashValue is
 * empty, they compute it from the password and PaymentParams.HASH_KEYS through sha256Hex and
 * toHex. The password is fetched through PaymentQuery, so a URL that needs a hash first goes
 * through its device check.
 */
package payment.query;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Set;

import params.PaymentParams;

import org.json.JSONObject;

import res.R;

public class PaymentUtils {

    /**
     * The builder has no base, so the result is only a query string such as "?a=1&sdk=..."; a null
     * request gives null.
     */
    public static String buildEMandateUrl(Context context, Bundle request) {
        if (request == null) {
            return null;
        }
        Bundle params = new Bundle(request);

        for (String key : PaymentParams.REMOVED_KEYS) {
            params.remove(key);
        }

        Uri.Builder builder = new Uri.Builder();

        for (String key : params.keySet()) {
            // String.valueOf turns a null value into "null", which is not empty and so is appended
            // rather than skipped.
            String value = String.valueOf(params.get(key));

            if (!TextUtils.isEmpty(value)) {
                builder.appendQueryParameter(key, value);
            }
        }

        String hashValue = params.getString("HashValue");
        // HashValue must survive filtering as a String; a missing key or a non-String value throws
        // NullPointerException here.
        Objects.requireNonNull(hashValue);

        // A non-empty HashValue was already appended by the loop above and is used as supplied; an
        // empty one was skipped there and is computed now.
        if (hashValue.isEmpty()) {
            PaymentQuery paymentQuery = PaymentQuery.getInstance(context);
            // Read from the unfiltered bundle so the password is found even if REMOVED_KEYS lists
            // it. getInstance can throw on the device check.
            String password = paymentQuery.getPassword(request);

            StringBuilder hashInput = new StringBuilder();
            hashInput.append(password);

            for (String key : PaymentParams.HASH_KEYS) {
                // Values come from the filtered copy, so a hash key that is also in REMOVED_KEYS
                // contributes the text "null".
                hashInput.append(params.getString(key));
            }

            String sha256 = PaymentUtils.sha256Hex(hashInput.toString());
            hashValue = Objects.requireNonNull(sha256).trim();

            builder.appendQueryParameter("HashValue", hashValue);
        }

        builder.appendQueryParameter("sdk", context.getString(R.string.sdk_version));

        final String url = builder.toString();
        AppLog.debug("Utils", "buildEMandateURL: " + url);

        return url;
    }

    /**
     * @return Intent
     */
    public static Intent createResultIntent(int resultCode,
                                            String messageBody,
                                            String rawResponse) {
        Intent intent = new Intent();
        intent.putExtra("TxnStatus", resultCode);
        intent.putExtra("TxnMessage", messageBody);
        intent.putExtra("RawResponse", rawResponse);
        return intent;
    }

    /**
     * @return Payment URL
     */
    public static String buildPaymentUrl(Context context,
                                         Bundle request,
                                         String url) {

        if (request == null) {
            return null;
        }

        Bundle params = new Bundle(request);
        // Query parameters already in url are kept, and the request's values are appended after
        // them.
        Uri uri = Uri.parse(url);

        for (String key : PaymentParams.REMOVED_KEYS) {
            params.remove(key);
        }

        Uri.Builder builder = uri.buildUpon();

        for (String key : params.keySet()) {
            String value = String.valueOf(params.get(key));

            if (!TextUtils.isEmpty(value)) {
                builder.appendQueryParameter(key, value);
            }
        }

        // do our own hash

        String hashValue = params.getString("HashValue");
        Objects.requireNonNull(hashValue);

        if (hashValue.isEmpty()) {
            PaymentQuery paymentQuery = PaymentQuery.getInstance(context);
            // As in buildEMandateUrl, the password is read from the unfiltered request.
            String password = paymentQuery.getPassword(request);

            StringBuilder hashInputBuilder = new StringBuilder();
            hashInputBuilder.append(password);

            for (String key : PaymentParams.HASH_KEYS) {
                hashInputBuilder.append(params.getString(key));
            }

            String hashInput = hashInputBuilder.toString();
            String sha256 = PaymentUtils.sha256Hex(hashInput);
            hashValue = Objects.requireNonNull(sha256).trim();

            builder.appendQueryParameter("HashValue", hashValue);
        }

        builder.appendQueryParameter("sdk", context.getString(R.string.sdk_version));

        final String paymentUrl = builder.toString();
        AppLog.debug("Utils", "buildPaymentURL: " + paymentUrl);

        return paymentUrl;
    }

    /**
     * @return String Json Encoded string
     */
    public static String uriToJson(Uri uri) {
        // Starts empty so any failure, such as a JSONException, returns "" rather than null;
        // PaymentQuery.onResponse falls back to the raw body on that.
        String json = "";

        try {
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            JSONObject jsonObject = new JSONObject();

            for (String k : queryParameterNames) {
                // A null from getQueryParameter becomes "", so the key still appears in the JSON.
                String val = (uri.getQueryParameter(k) != null) ? uri.getQueryParameter(k) : "";
                Objects.requireNonNull(val);

                // Line breaks are removed wherever they are: "a\rb\r" becomes "ab".
                if (val.indexOf("\r") >= 0) {
                    val = val.replace("\r", "");
                }

                if (val.indexOf("\n") >= 0) {
                    val = val.replace("\n", "");
                }

                jsonObject.put(k, val);
            }

            json = jsonObject.toString();
        } catch (Exception e) {
            AppLog.error("Utils", "Error converting to json", e);
        }

        return json;
    }

    /**
     * @return String digest hex encoded
     */
    public static String sha256Hex(final String val) {
        // Returns null, after logging, only when SHA-256 is unavailable; callers wrap the result
        // in requireNonNull.
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            AppLog.debug("hash sha256", e.toString());
        }

        if (messageDigest != null) {
            messageDigest.reset();
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // input is hashed as UTF-8 there.
            byte[] digest = messageDigest.digest(val.getBytes());

            // The 32-byte digest always becomes 64 lowercase hex characters.
            return toHex(digest, digest.length);
        }

        return null;
    }

    /**
     * @return Base url without query string
     */
    public static String stripQuery(String url) {
        int index = url.indexOf('?');
        if (index > 0) {
            return url.substring(0, index);
        } else {
            return url;
        }
    }

    /**
     * @return String Hex encoded
     */
    private static String toHex(final byte[] value, int length) {
        StringBuilder hs = new StringBuilder();

        for (int i = 0; i < length; i++) {
            int d = value[i];

            if (d < 0) {
                // Maps a negative byte to its unsigned value: -1 becomes 1 + (-1) + 255 = 255, the
                // same as adding 256.
                d = 1 + d + 0xff;
            }

            // The high and low nibbles each give one hex digit, so 0x0A yields "0a" with its
            // leading zero kept.
            int h = d >> 4;

            hs.append(Integer.toHexString(h));

            h = d & 0xf;

            hs.append(Integer.toHexString(h));
        }

        return hs.toString();
    }

    public static boolean hasInternetCapability(Context context) {
        ConnectivityManager mgr;
        boolean hasCapability = false;

        mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = mgr.getActiveNetwork();
        NetworkCapabilities capabilities = mgr.getNetworkCapabilities(network);

        // A null capabilities object, for example when no network is active, leaves the result
        // false.
        if (capabilities != null) {
            hasCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        return hasCapability;
    }

    /**
     * @return String Asset text content
     */
    public static String readAssetText(Context context, String assetName) throws IOException {
        // Uses the default charset; readLine drops line terminators and the lines are joined
        // directly, so "a\nb" is read as "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        br.close();

        return sb.toString();
    }

    /**
     * Turns every ";" into "&", so "a=1;b=2" becomes "a=1&b=2"; null or empty input is returned as
     * is.
     */
    public static String replaceSemicolons(String s) {
        String ret = s;
        if (!TextUtils.isEmpty(s)) {
            if (s.contains(";")) {
                ret = s.replace(";", "&");
            }
        }
        return ret;
    }
}
