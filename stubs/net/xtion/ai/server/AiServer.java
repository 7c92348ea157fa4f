/*
 * STAND-IN for the AI detection server that API talks to through net.xtion.ai.common.AiManager.
 * It runs on this machine, on a loopback port:
 *   mvn -B -ntp -q compile exec:java -Dexec.mainClass=net.xtion.ai.server.AiServer -Dexec.args="8089 <folder>"
 * Each path answers the envelope API reads, {"status":1,"data":...}, computed from the request;
 * {"status":0,"data":{"errorMsg":...}} when the access key or account is missing. It recognises no
 * products in images: a detection answers what it was asked about and is kept under its
 * identityId for findSkuResult; a photo counts as fake when its URL was sent for checking before.
 * It also serves the folder's files under /files/ and, at /jsVersion, the newest review page
 * "sfa-app-<versioncode>.zip" found there, as UpdateJsUtils.requestAndUpdates reads it.
 */
package net.xtion.ai.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiServer {
    private static final Pattern REVIEW_ZIP = Pattern.compile("sfa-app-(\\d+)\\.zip");

    private final HttpServer server;
    private final File folder;
    private final Map<String, String> resultsByIdentityId = new ConcurrentHashMap<>();
    private final Set<String> checkedPhotos = ConcurrentHashMap.newKeySet();

    private AiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes a free one. */
    public static AiServer start(int port, File folder) throws IOException {
        return new AiServer(port, folder);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : ".");
        System.out.println("AI server stand-in on " + start(port, folder).getUrl() + ", files from " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.startsWith("files/")) {
                File file = new File(folder, name.substring("files/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            }
            if (name.equals("jsVersion")) {
                String token = exchange.getRequestHeaders().getFirst("token");
                reply(exchange, token == null || token.isEmpty() ? error("token 不能为空") : success(reviewVersions()));
                return;
            }
            String accessKey = exchange.getRequestHeaders().getFirst("accessKey");
            String account = exchange.getRequestHeaders().getFirst("account");
            if (accessKey == null || accessKey.isEmpty()) {
                reply(exchange, error("accessKey 不能为空"));
                return;
            }
            if (account == null || account.isEmpty()) {
                reply(exchange, error("account 不能为空"));
                return;
            }
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JsonElement data = answer(name, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            reply(exchange, data == null ? error("未知接口 " + name) : success(data));
        } catch (RuntimeException e) {
            reply(exchange, error(String.valueOf(e.getMessage())));
        }
    }

    private JsonElement answer(String name, JsonObject request) {
        switch (name) {
            case "shelfSyncDetect":
                return detect("shelf", request);
            case "freezerSyncDetect":
                return detect("freezer", request);
            case "waterHeapSyncDetect":
                return detect("waterheap", request);
            case "findSkuResult": {
                JsonArray found = new JsonArray();
                String result = resultsByIdentityId.get(text(request, "identityId"));
                if (result != null) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("resultData", result);
                    found.add(entry);
                }
                return found;
            }
            case "fakePhoto":
                return new Gson().toJsonTree(!checkedPhotos.add(text(request, "url")));
            case "storeHeadAccurateOcrDetect": {
                JsonObject result = new JsonObject();
                JsonObject options = request.has("options") ? request.getAsJsonObject("options") : new JsonObject();
                result.addProperty("storeName", text(options, "storeName"));
                result.addProperty("imageUrl", text(request, "url"));
                result.add("location", request.get("location"));
                return result;
            }
            case "imageCompareUniversalVersion": {
                JsonArray result = new JsonArray();
                String baseUrl = text(request, "baseUrl");
                for (JsonElement url : request.has("urls") ? request.getAsJsonArray("urls") : new JsonArray()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("url", url.getAsString());
                    item.addProperty("same", url.getAsString().equals(baseUrl));
                    result.add(item);
                }
                return result;
            }
            case "mergeImage": {
                JsonElement urls = request.get("imageUrls");
                String key = Integer.toHexString(urls == null ? 0 : urls.toString().hashCode());
                return new Gson().toJsonTree(getUrl() + "/files/merged-" + key + ".jpg");
            }
            default:
                return null;
        }
    }

    private JsonObject detect(String scene, JsonObject request) {
        JsonObject result = new JsonObject();
        result.addProperty("scene", scene);
        result.addProperty("imageUrl", text(request, "url"));
        result.addProperty("identityId", text(request, "identityId"));
        result.add("skus", new JsonArray());
        if (request.has("identityId")) {
            resultsByIdentityId.put(text(request, "identityId"), result.toString());
        }
        return result;
    }

    private JsonObject reviewVersions() {
        File newestZip = null;
        int newest = -1;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = REVIEW_ZIP.matcher(file.getName());
            if (matcher.matches() && Integer.parseInt(matcher.group(1)) > newest) {
                newest = Integer.parseInt(matcher.group(1));
                newestZip = file;
            }
        }
        JsonArray versions = new JsonArray();
        if (newestZip != null) {
            JsonObject version = new JsonObject();
            version.addProperty("name", "sfa-app");
            version.addProperty("versioncode", newest);
            version.addProperty("url", getUrl() + "/files/" + newestZip.getName());
            versions.add(version);
        }
        JsonObject sdk = new JsonObject();
        sdk.add("data", versions);
        JsonObject data = new JsonObject();
        data.addProperty("sdk", sdk.toString());
        return data;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String success(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 1);
        envelope.add("data", data);
        return envelope.toString();
    }

    private static String error(String errorMsg) {
        JsonObject data = new JsonObject();
        data.addProperty("errorMsg", errorMsg);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 0);
        envelope.add("data", data);
        return envelope.toString();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
