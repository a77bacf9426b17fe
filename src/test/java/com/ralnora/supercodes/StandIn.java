package com.ralnora.supercodes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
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

    private static HttpServer http;
    private static String baseUrl;

    public static void start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
            baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/v1.0/";
            System.setProperty("supercodes.api.url", baseUrl);
        } else {
            http.removeContext("/");
        }
        http.createContext("/", new SupercodesServer());
    }

    /** Submits a campaign of these codes straight to the stand-in and returns its status. */
    public static int submit(String packageName, String... codes) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("package_name", packageName)
                .addFormDataPart("email", "dev@example.com")
                .addFormDataPart("file", "codes.csv", RequestBody.create(MediaType.parse("text/csv"), String.join("\n", codes)))
                .build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(baseUrl + "campaigns/").post(body).build()).execute()) {
            return response.code();
        }
    }

    /** Runs the main looper until done holds, as answers from the network arrive on it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
