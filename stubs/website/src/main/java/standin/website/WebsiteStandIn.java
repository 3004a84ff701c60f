// Stand-in of the network website, which cannot be had here: answers each call from answer files.
package standin.website;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP server on 127.0.0.1. A request to /&lt;call&gt; is answered from &lt;folder&gt;/&lt;call&gt;.&lt;action&gt;.json
 * when its JSON body carries "action" and that file exists, else from &lt;folder&gt;/&lt;call&gt;.json, with every
 * ${field} replaced by the request's top-level field of that name. No answer file gives status 404.
 * Each request (method, path, body) is printed and appended to &lt;folder&gt;/requests.log.
 * Run: java standin.website.WebsiteStandIn &lt;folder&gt; &lt;port&gt;
 */
public final class WebsiteStandIn {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+"), FIELD = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");
    private final Path folder;
    private final HttpServer http;

    private WebsiteStandIn(Path folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Port 0 picks a free port; port() tells which. */
    public static WebsiteStandIn start(Path folder, int port) throws IOException {
        Files.createDirectories(folder);
        return new WebsiteStandIn(folder, port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        WebsiteStandIn site = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("[website] stand-in on http://127.0.0.1:" + site.port() + " answering from " + site.folder.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = exchange.getRequestURI().getPath();
        log(exchange.getRequestMethod() + " " + path + " " + body);
        JsonObject request = new JsonObject();
        try { JsonElement parsed = JsonParser.parseString(body); if (parsed.isJsonObject()) request = parsed.getAsJsonObject(); }
        catch (RuntimeException notJson) { /* answered from <call>.json without fields */ }
        String call = path.substring(1), action = request.has("action") && request.get("action").isJsonPrimitive() ? request.get("action").getAsString() : "";
        Path answer = folder.resolve(call + "." + action + ".json");
        if (!NAME.matcher(action).matches() || !Files.isRegularFile(answer)) answer = folder.resolve(call + ".json");
        int status = 200; String text;
        if (NAME.matcher(call).matches() && Files.isRegularFile(answer)) text = fill(Files.readString(answer), request);
        else { status = 404; text = "{\"error\":\"no answer file for " + call + "\"}"; }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    // Strings are filled in JSON-escaped, objects and arrays as JSON; unknown fields stay as written.
    private static String fill(String answer, JsonObject request) {
        Matcher m = FIELD.matcher(answer); StringBuilder out = new StringBuilder();
        while (m.find()) {
            JsonElement value = request.get(m.group(1));
            String text = value == null || value.isJsonNull() ? m.group() : value.isJsonPrimitive() ? new JsonPrimitive(value.getAsString()).toString().replaceAll("^\"|\"$", "") : value.toString();
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    private synchronized void log(String line) throws IOException {
        System.out.println("[website] " + line);
        Files.writeString(folder.resolve("requests.log"), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
