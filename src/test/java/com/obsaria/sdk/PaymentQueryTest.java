package com.obsaria.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import callback.QueryCallback;
import gateway.PaymentGateway;
import model.QueryResult;
import payment.query.PaymentQuery;
import payment.query.PaymentUtils;

@RunWith(RobolectricTestRunner.class)
public class PaymentQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentGateway gateway;

    @Before
    public void setUp() throws IOException {
        gateway = new PaymentGateway(0, "sit12345");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Pays at the gateway's payment page, as the payment page's WebView does; gives the page. */
    static String pay(Bundle extras) throws IOException {
        String url = PaymentUtils.buildPaymentUrl(RuntimeEnvironment.getApplication(), extras, extras.getString("PaymentGateway"));
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    static class Answer implements QueryCallback {
        QueryResult result;
        Exception error;

        public void onSuccess(QueryResult result) {
            this.result = result;
        }

        public void onFailure(Exception exception) {
            this.error = exception;
        }
    }

    private Answer query(String gatewayUrl, String paymentId) throws InterruptedException {
        Bundle request = new Bundle();
        request.putString("TransactionType", "QUERY");
        request.putString("PaymentGateway", gatewayUrl);
        request.putString("ServiceID", "SIT");
        request.putString("PaymentID", paymentId);
        request.putString("Amount", "10.00");
        request.putString("CurrencyCode", "MYR");
        request.putString("Password", "sit12345");
        Answer answer = new Answer();
        PaymentQuery.getInstance(context).executeQuery(context, request, answer);
        await(() -> answer.result != null || answer.error != null);
        return answer;
    }

    @Test
    public void queryAnswersFromThePaymentsTheGatewayRecorded() throws Exception {
        Bundle payment = PaymentActivityTest.paymentExtras(gateway.url());
        payment.putString("Amount", "10.00");
        assertTrue(pay(payment).contains("name=\"frmProcessPayment\""));

        QueryResult found = query(gateway.url(), payment.getString("PaymentID")).result;
        assertEquals("0", found.getTxnExists());
        assertEquals("0", found.getTxnStatus());
        assertEquals("Transaction Successful", new JSONObject(found.getRawResponse()).getString("TxnMessage"));

        QueryResult unknown = query(gateway.url(), "P-unknown").result;
        assertEquals("1", unknown.getTxnExists());
        assertEquals("Transaction not found", unknown.getQueryDesc());
    }

    /** A server that answers /html with a maintenance page and /empty with no body. */
    static HttpServer htmlPage() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/empty", exchange -> exchange.sendResponseHeaders(200, -1));
        server.createContext("/html", exchange -> {
            byte[] page = "<!DOCTYPE html><html><body>Maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void emptyHtmlOrNoAnswerIsAFailure() throws Exception {
        HttpServer server = htmlPage();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("No Response body from server", query(base + "/empty", "P1").error.getMessage());
        assertEquals("Unexpected response from the server", query(base + "/html", "P1").error.getMessage());
        server.stop(0);

        Exception unreachable = query(base + "/empty", "P1").error;
        assertNotNull(unreachable);
        assertTrue(unreachable instanceof VolleyError);
    }

    @Test
    public void rootedDeviceOrEmulatorIsRefused() {
        assertNotNull(PaymentQuery.getInstance(context));
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys");
        assertThrows(RuntimeException.class, () -> PaymentQuery.getInstance(context));
        ShadowBuild.setFingerprint("robolectric");
        ShadowBuild.setTags("test-keys");
        assertThrows(RuntimeException.class, () -> PaymentQuery.getInstance(context));
    }
}
