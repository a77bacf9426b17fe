// Stand-in for the Supercodes server, for runs and tests on this machine: it answers the three calls
// of SupercodesAPI from campaigns held in memory, takes app details from apps.json in place of the
// store's listing, and serves the placeholder icon that those details name.
package server;

import com.google.gson.Gson;
import com.ralnora.supercodes.models.AppInfo;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupercodesServer implements HttpHandler {

    /** The secret that SupercodesClient.claimCode hashes with the campaign id. */
    static final String CLAIM_SECRET = "YOUR_CLAIM_SECRET";
    static final int PAGE_SIZE = 10;
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final Gson gson = new Gson();
    private final Map<String, AppInfo> apps = new HashMap<>();
    /** Newest first, the order in which pages are handed out. */
    private final List<Campaign> campaigns = new ArrayList<>();
    private final Map<String, Campaign> campaignsById = new HashMap<>();
    private final Map<String, Deque<String>> unusedCodes = new HashMap<>();
    private int campaignCount;

    public SupercodesServer() throws IOException {
        try (Reader reader = new InputStreamReader(SupercodesServer.class.getResourceAsStream("apps.json"), StandardCharsets.UTF_8)) {
            for (AppInfo app : gson.fromJson(reader, AppInfo[].class)) {
                apps.put(app.getPackageName(), app);
            }
        }
    }

    /** Starts the stand-in alone on 127.0.0.1 at the port given. */
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new SupercodesServer());
        server.start();
        System.out.println("Supercodes stand-in at http://127.0.0.1:" + args[0] + "/v1.0/");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.endsWith("/campaigns/") && "POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 201, gson.toJson(createCampaign(exchange)));
            } else if (path.endsWith("/campaigns/")) {
                respond(exchange, 200, gson.toJson(listCampaigns(query)));
            } else if (path.endsWith("/claim/")) {
                respond(exchange, 200, gson.toJson(claim(query)));
            } else {
                serveIcon(exchange, path.substring(path.lastIndexOf('/') + 1));
            }
        } catch (Refused e) {
            respond(exchange, e.status, "{\"error\":\"" + e.getMessage() + "\"}");
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private Campaign createCampaign(HttpExchange exchange) throws IOException, Refused {
        Map<String, String> parts = parseMultipart(exchange);
        String packageName = parts.get("package_name");
        String csv = parts.get("file");
        if (packageName == null || parts.get("email") == null || csv == null) {
            throw new Refused(400, "package_name, email and file are required");
        }
        AppInfo app = apps.get(packageName);
        if (app == null) {
            throw new Refused(404, "no app with that package name");
        }
        Deque<String> codes = new ArrayDeque<>();
        for (String row : csv.split("\r?\n")) {
            String code = row.split(",")[0].trim();
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        if (codes.isEmpty()) {
            throw new Refused(400, "the file holds no codes");
        }
        Campaign campaign = new Campaign(app.getCategory(), String.format("%08d", ++campaignCount), codes.size(),
                codes.size(), packageName, System.currentTimeMillis());
        String iconURL = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + app.getIconURL();
        campaign.setAppInfo(new AppInfo(app.getTitle(), app.getRating(), app.getNumReviews(), iconURL,
                app.getCategory(), packageName, app.getDeveloper(), app.getDescription()));
        campaigns.add(0, campaign);
        campaignsById.put(campaign.getId(), campaign);
        unusedCodes.put(campaign.getId(), codes);
        return campaign;
    }

    /** A page of campaigns older than the cursor (last_timestamp, with last_id breaking ties). */
    private List<Campaign> listCampaigns(Map<String, String> query) {
        String category = query.get("category");
        String lastId = query.get("last_id");
        long lastTimestamp = Long.parseLong(query.getOrDefault("last_timestamp", "0"));
        List<Campaign> page = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            boolean inCategory = category == null || "ALL".equals(category) || category.equals(campaign.getCategory());
            boolean afterCursor = lastId == null || campaign.getCreatedAt() < lastTimestamp
                    || (campaign.getCreatedAt() == lastTimestamp && campaign.getId().compareTo(lastId) < 0);
            if (inCategory && afterCursor && page.size() < PAGE_SIZE) {
                page.add(campaign);
            }
        }
        return page;
    }

    /** One unused code of the campaign, or an empty list when none is left. */
    private List<Code> claim(Map<String, String> query) throws Refused {
        String campaignId = query.get("campaign_id");
        if (campaignId == null || !sha256(campaignId + ":" + CLAIM_SECRET).equals(query.get("hash"))) {
            throw new Refused(403, "bad hash");
        }
        Campaign campaign = campaignsById.get(campaignId);
        if (campaign == null) {
            throw new Refused(404, "no such campaign");
        }
        Deque<String> codes = unusedCodes.get(campaignId);
        List<Code> claimed = new ArrayList<>();
        if (!codes.isEmpty()) {
            Code code = new Code(campaignId, codes.poll(), campaign.getPackageName());
            code.setCreatedAt(System.currentTimeMillis());
            campaign.setCodesLeft(codes.size());
            claimed.add(code);
        }
        return claimed;
    }

    private void serveIcon(HttpExchange exchange, String name) throws IOException, Refused {
        InputStream icon = name.endsWith(".png") ? SupercodesServer.class.getResourceAsStream(name) : null;
        if (icon == null) {
            throw new Refused(404, "not found");
        }
        byte[] bytes = icon.readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException, Refused {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new Refused(400, "multipart body expected");
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            // The part's content ends with the CRLF that comes before the next boundary.
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
