// Stand-in: Telegram Bot API, Discord REST API and the plug-in's update server, over HTTPS on 127.0.0.1:443.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers Telegram's sendMessage, Discord's create-message call and the update endpoint.
 * Options: --telegram-token T --telegram-chat C --discord-token D --discord-channel CH
 * --latest-version V --dir DIR. Makes its key in DIR/standin.p12 and a trust store holding its
 * certificate in DIR/truststore.p12 (password "changeit"), then prints "ready".
 */
public final class ApiStandIn {
    private static final String PASS = "changeit";
    private static final Pattern TELEGRAM = Pattern.compile("/bot([^/]+)/sendMessage");
    private static final Pattern DISCORD = Pattern.compile("/api/v\\d+/channels/([^/]+)/messages");
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final Gson GSON = new Gson();

    private final Map<String, String> opts = new HashMap<>();
    private long ids;

    public static void main(String[] args) throws Exception {
        ApiStandIn s = new ApiStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) s.opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        s.start();
    }

    private String opt(String name) {
        String v = opts.get(name);
        if (v == null) throw new IllegalArgumentException("missing --" + name);
        return v;
    }

    private void start() throws Exception {
        Path dir = Path.of(opt("dir")).toAbsolutePath();
        Files.createDirectories(dir);
        Path key = dir.resolve("standin.p12"), pem = dir.resolve("standin.pem"), trust = dir.resolve("truststore.p12");
        for (Path p : List.of(key, pem, trust)) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:api.telegram.org,dns:discord.com,dns:updates.example,dns:localhost",
            "-keystore", key.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", key.toString(), "-storepass", PASS, "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(key.toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        OUT.println("ready");
    }

    private static void keytool(String... args) throws Exception {
        File jdkTool = new File(System.getProperty("java.home"), "bin/keytool");
        List<String> cmd = new ArrayList<>(List.of(jdkTool.canExecute() ? jdkTool.getPath() : "keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed: " + log);
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            if ((m = TELEGRAM.matcher(path)).matches()) {
                telegram(ex, m.group(1), body);
            } else if ((m = DISCORD.matcher(path)).matches()) {
                discord(ex, m.group(1), body);
            } else if (path.equals("/API/Plugins/ReportCheckView/api.php")) {
                OUT.println("[update] request " + body);
                reply(ex, 200, ex.getRequestHeaders().getFirst("Authorization") == null
                    ? obj("error", "Missing API key")
                    : obj("latest_version", opt("latest-version"), "changelog", "Changes in version " + opt("latest-version"),
                        "download_url", "https://updates.example/download/ReportCheckView-" + opt("latest-version") + ".jar"));
            } else {
                reply(ex, 404, obj("error", "Not Found"));
            }
        } catch (Exception e) {
            OUT.println("[standin] " + e);
        }
    }

    private void telegram(HttpExchange ex, String token, String body) throws Exception {
        Map<String, String> f = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String chat = f.get("chat_id"), text = f.get("text");
        // Telegram also rejects text longer than 4096 characters and text whose parse_mode markup
        // it cannot parse; these checks accept both, since parse_mode is never read.
        if (!token.equals(opt("telegram-token"))) {
            reply(ex, 401, obj("ok", false, "error_code", 401, "description", "Unauthorized"));
        } else if (!opt("telegram-chat").equals(chat)) {
            reply(ex, 400, obj("ok", false, "error_code", 400, "description", "Bad Request: chat not found"));
        } else if (text == null || text.isBlank()) {
            reply(ex, 400, obj("ok", false, "error_code", 400, "description", "Bad Request: message text is empty"));
        } else {
            print("[telegram] ", text);
            Object chatId = chat.matches("-?\\d+") ? Long.parseLong(chat) : chat;
            // The result holds only these fields, while Telegram's message also carries a sender
            // object and any parsed entities.
            reply(ex, 200, obj("ok", true, "result", obj("message_id", ++ids, "date", System.currentTimeMillis() / 1000,
                "chat", obj("id", chatId), "text", text)));
        }
    }

    private void discord(HttpExchange ex, String channel, String body) throws Exception {
        // Discord also answers 400 to a message with no content, embeds or attachments, or with
        // content over 2000 characters, and may answer 429 when rate-limited; none of this happens
        // here, so a body without content is printed as an empty line and accepted.
        if (!("Bot " + opt("discord-token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, obj("message", "401: Unauthorized", "code", 0));
        } else if (!channel.equals(opt("discord-channel"))) {
            reply(ex, 404, obj("message", "Unknown Channel", "code", 10003));
        } else {
            JsonObject msg = JsonParser.parseString(body).getAsJsonObject();
            String content = msg.has("content") ? msg.get("content").getAsString() : "";
            print("[discord] ", content);
            // Discord's message ids are snowflakes; here they count up from 1, drawn from the same
            // counter as Telegram's message_id.
            reply(ex, 200, obj("id", String.valueOf(++ids), "type", 0, "channel_id", channel, "content", content));
        }
    }

    private static void print(String prefix, String text) {
        for (String line : text.split("\n", -1)) OUT.println(prefix + line);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void reply(HttpExchange ex, int status, Object json) throws Exception {
        byte[] b = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
