package com.ralnora.supercodes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.SupercodesServer;

/** The server stand-in of stubs/ on a free loopback port, with fresh data for each test. */
public final class StandIn {

    /** Pages of campaigns asked of the stand-in since it last started. */
    public static final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Shared by every test in the JVM; created on the first start and never stopped, so the port
     * and base URL stay fixed.
     */
    private static HttpServer http;
    /**
     * The handler mounted at "/"; null after refuseAll, when every path answers 404.
     */
    private static HttpContext context;
    private static String baseUrl;

    public static void start() throws IOException {
        if (http == null) {
            // Port 0 lets the OS pick a free port, which getAddress then reports; a port of 41237
            // gives a base URL ending in :41237/v1.0/.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
            baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/v1.0/";
            System.setProperty("supercodes.api.url", baseUrl);
        }
        // HttpServer rejects a second context on the same path, so the previous one is removed
        // before "/" is mounted again.
        refuseAll();
        // A new SupercodesServer per start gives each test empty data, so calling start again
        // mid-test forgets every campaign submitted so far.
        SupercodesServer server = new SupercodesServer();
        pageRequests.set(0);
        context = http.createContext("/", exchange -> {
            // Counts only GETs whose path ends in /campaigns/, that is page fetches, not the POSTs
            // of submit; it is atomic because handlers run on the server's own thread.
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/campaigns/")) {
                pageRequests.incrementAndGet();
            }
            server.handle(exchange);
        });
    }

    /** From now on every request gets a 404. */
    public static void refuseAll() {
        if (context != null) {
            http.removeContext(context);
            context = null;
        }
    }

    /** Submits a campaign of these codes straight to the stand-in. */
    public static void submit(String packageName, String... codes) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("package_name", packageName)
                .addFormDataPart("email", "dev@example.com")
                .addFormDataPart("file", "codes.csv", RequestBody.create(MediaType.parse("text/csv"), String.join("\n", codes)))
                .build();
        // The call is synchronous on the test thread, so the campaign exists once submit returns;
        // try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(baseUrl + "campaigns/").post(body).build()).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    /** Runs the main looper, and the clock, until done holds: answers from the network arrive there. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second wall-clock budget; each round advances the looper's clock 50 ms so that
        // posted and delayed main-thread work runs, then sleeps 5 ms so HTTP threads make
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // A final check lets a condition met on the last round pass, and a timeout fails the test
        // with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper, and the clock, a while, for answers that change nothing to be seen. */
    public static void settle() throws InterruptedException {
        // Fixed 20 rounds, about 200 ms of wall time and 1000 ms of looper time, for checks that
        // something did not happen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The text of the snackbar shown in view's window, or null. */
    public static String snackbar(View view) {
        // Searches from the root view because the Snackbar places its view in an ancestor
        // container, not in the given view.
        TextView text = view.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
