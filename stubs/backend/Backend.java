/*
 * A stand-in for the app's backend server: the REST calls that helpers/RestClient sends, the chat
 * socket of messages/MessagesUserFragment and the images the app loads from the backend hosts. The
 * real server and its hosts can't be had here. This one keeps everything in memory (Store), starting
 * from the reference data in data.json next to this file.
 *
 * Start it in a test with Backend.start(0, 0) (free loopback ports; stop() ends it), or from the
 * command line: java -cp <classpath> backend.Backend [httpPort [chatPort]].
 * start() sets the system properties that RestClient.backend(url) reads where the app builds its
 * backend URLs: vallefen.backend = http://<loopback>:<httpPort>/ (REST calls and images) and
 * vallefen.chat = ws://<loopback>:<chatPort>/ (the chat socket). An app in another JVM gets both
 * with -D; main prints them.
 *
 * Calls arrive as loopj's RequestParams sends them: GET with a query string, POST with a urlencoded
 * or multipart body, ?rv=1.3&token=... in the query. Answers are JSON objects with "result"; a call
 * that needs a session and has no valid token gets error code 102. Dates go out as
 * yyyy-MM-dd HH:mm:ss in UTC.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Backend {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Set<String> PUBLIC = Set.of("auth", "logout", "send_password_reset_link", "terms", "register", "register_fb");

    /** One call: returns a JsonObject, image bytes, or null for 404. */
    interface Call {
        Object run(Req q) throws Exception;
    }

    /** A call's parameters (query and body together), uploaded files and the signed-in user. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Store.User user;
        String token, base;

        boolean has(String k) {
            return !str(k).isEmpty();
        }

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int num(String k) {
            Double d = dbl(k);
            return d == null ? 0 : d.intValue();
        }

        Double dbl(String k) {
            try {
                return Double.valueOf(str(k));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    final Store store = new Store();
    final Map<String, Call> calls = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    Chat chat;
    private String url, chatUrl;

    public static Backend start(int port, int chatPort) throws Exception {
        Backend b = new Backend();
        Accounts.register(b);
        MapCalls.register(b);
        InetAddress host = InetAddress.getLoopbackAddress();
        b.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        b.http.createContext("/", b::serve);
        b.pool = Executors.newCachedThreadPool();
        b.http.setExecutor(b.pool);
        b.http.start();
        b.chat = new Chat(b, new InetSocketAddress(host, chatPort));
        b.chat.start();
        b.chat.started.await();
        String h = host.getHostAddress();
        b.url = "http://" + h + ":" + b.http.getAddress().getPort() + "/";
        b.chatUrl = "ws://" + h + ":" + b.chat.getPort() + "/";
        System.setProperty("vallefen.backend", b.url);
        System.setProperty("vallefen.chat", b.chatUrl);
        return b;
    }

    public String url() {
        return url;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        pool.shutdown();
        chat.stop(1000);
        System.clearProperty("vallefen.backend");
        System.clearProperty("vallefen.chat");
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dvallefen.backend=" + b.url + " -Dvallefen.chat=" + b.chatUrl);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            URI uri = ex.getRequestURI();
            form(uri.getRawQuery(), q.p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceFirst(".*boundary=", ""), q);
            } else {
                form(new String(body, StandardCharsets.UTF_8), q.p);
            }
            q.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Object out;
            synchronized (store) {
                out = dispatch(uri.getRawPath().replaceFirst("^/+", ""), q);
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : out == null ? new byte[0]
                    : GSON.toJson((JsonElement) out).replace(Store.BASE, q.base).getBytes(StandardCharsets.UTF_8);
            boolean png = bytes.length > 1 && bytes[1] == 'P';
            // a missing picture is an image-typed 404: loopj's binary handler refuses other types unread, keeping the connection
            boolean image = out instanceof byte[] || out == null && uri.getPath().matches(".*\\.(jpe?g|png)");
            ex.getResponseHeaders().set("Content-Type", image ? (png ? "image/png" : "image/jpeg") : "application/json; charset=utf-8");
            ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object dispatch(String path, Req q) throws Exception {
        Call c = calls.get(path);
        if (c == null) {
            return path.startsWith("images/") && store.images.contains(path) ? placeholder(path) : null;
        }
        if (!PUBLIC.contains(path)) {
            q.token = q.str("token");
            q.user = store.session(q.token);
            if (q.user == null) {
                return path.endsWith(".jpg") ? null : error(102);
            }
        }
        return c.run(q);
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Splits a multipart/form-data body into text fields and files. */
    private static void multipart(byte[] body, String boundary, Req q) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String name = headers.replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
            byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                q.files.put(name, value);
            } else {
                q.p.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** Wall-clock ms; Robolectric turns System.currentTimeMillis() into its own clock in the code it loads. */
    static long now() {
        return new Date().getTime();
    }

    /** A JPEG or PNG. */
    static boolean image(byte[] b) {
        return b != null && b.length > 8 && (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 || b[0] == (byte) 0x89 && b[1] == 'P');
    }

    // JSON helpers

    static JsonElement tree(Object v) {
        return v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v);
    }

    /** An object of key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], tree(kv[i + 1]));
        }
        return o;
    }

    /** {"result":true, key:value, ...} */
    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        JsonObject r = obj("result", true);
        o.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        return r;
    }

    /** {"result":false,"errors":{key:true, ...}}: form fields that were refused. */
    static JsonObject errors(String... keys) {
        JsonObject e = new JsonObject();
        for (String k : keys) {
            e.addProperty(k, true);
        }
        return obj("result", false, "errors", e);
    }

    /** {"result":false,"error":{"code":code}} */
    static JsonObject error(int code) {
        return obj("result", false, "error", obj("code", code));
    }

    /** {"result":false,"error":{key:true}} */
    static JsonObject error(String key) {
        return obj("result", false, "error", obj(key, true));
    }

    static JsonArray array(Iterable<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(tree(i)));
        return a;
    }

    static String date(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Reads a date as the app sends it: yyyy-MM-dd HH:mm:ss (UTC) or Date.toString(). */
    static Date parseDate(String s) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** A small one-colour PNG, its colour taken from the name, standing in for a stored picture. */
    static byte[] placeholder(String name) throws IOException {
        int size = 32, rgb = name.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The chat socket: /users?token=...&user=<other user's id>; Accounts handles its events. */
    static class Chat extends WebSocketServer {
        final Backend b;
        final CountDownLatch started = new CountDownLatch(1);

        Chat(Backend b, InetSocketAddress address) {
            super(address);
            this.b = b;
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Req q = new Req();
            form(URI.create(handshake.getResourceDescriptor()).getRawQuery(), q.p);
            synchronized (b.store) {
                q.user = b.store.session(q.str("token"));
                if (q.user == null || !handshake.getResourceDescriptor().startsWith("/users")) {
                    conn.close(1008, "session");
                    return;
                }
                conn.setAttachment(new int[]{q.user.id, q.num("user")});
                Accounts.chatOpen(b, conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (b.store) {
                if (conn.getAttachment() != null) {
                    Accounts.chatMessage(b, conn, message);
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                started.countDown();
            }
        }
    }
}
