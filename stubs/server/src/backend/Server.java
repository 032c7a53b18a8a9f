// Stand-in backend (stubs/server): replacement of the app's REST backend at
// https://www.dating-app.example/ (and the other names in stubs/hosts), served on 127.0.0.1:443
// (or the loopback address MELSAVO_IP names)
// with a certificate chained to the CA the app ships. It keeps real data (Db) and computes every
// answer from it. Usage: java backend.Server <dataDir> <server.p12>
// Routes: "METHOD action" -> handler; each module (Accounts, Geo, ...) adds its own in init().
package backend;

import com.melsavo.app.utiles.Keys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    /** Accepted distance between a request's date (credential or signature) and the server clock. */
    static final long SKEW_MS = 10 * 60 * 1000L;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();
    /** Loopback address served on: MELSAVO_IP (default 127.0.0.1), the address target/hosts gives the names. */
    static final String ADDRESS = System.getenv().getOrDefault("MELSAVO_IP", "127.0.0.1");
    static Db db;
    static Path dataDir;
    private static final Map<String, Route> routes = new HashMap<>();
    private static final Map<String, Boolean> signedRoutes = new HashMap<>();

    interface Route {
        /** Returns the payload keys that go beside "status" (null for none). */
        Map<String, Object> handle(Req r) throws Exception;
    }

    /** An app-level error: HTTP 200 with status.errorCode = code. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final String method, path, action;
        final List<String> args;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, String> auth = new HashMap<>();
        final byte[] body;
        String token;
        Map<String, Object> user;

        Req(HttpExchange x) throws Exception {
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath().substring(1);
            int slash = path.indexOf('/');
            action = slash < 0 ? path : path.substring(0, slash + 1);
            args = new ArrayList<>();
            if (slash >= 0)
                for (String s : path.substring(slash + 1).split("/")) if (!s.isEmpty()) args.add(s);
            body = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart/"))
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            parseForm(x.getRequestURI().getRawQuery());
            String h = x.getRequestHeaders().getFirst("Authorization");
            if (h != null)
                for (String part : h.split(",")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) auth.put(part.substring(0, eq).trim(), part.substring(eq + 1));
                }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.computeIfAbsent(k, n -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String param(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> params(String name) {
            return params.getOrDefault(name, new ArrayList<>());
        }
    }

    static Route route(String methodAndAction) {
        return routes.get(methodAndAction);
    }

    static void on(String method, String action, boolean signed, Route r) {
        routes.put(method + " " + action, r);
        signedRoutes.put(method + " " + action, signed);
    }

    /** The action of an absolute Keys URL ("https://host/x_ext/" -> "x_ext/"). */
    static String rel(String url) {
        return url.substring(url.indexOf('/', "https://".length()) + 1);
    }

    public static void main(String[] a) throws Exception {
        dataDir = Paths.get(a[0]);
        db = new Db(dataDir);
        Accounts.init();
        Geo.init();
        Lists.init();
        People.init();
        Premium.init();
        Profile.init();
        Photos.init();
        Settings.init();
        Messages.init();
        Indexing.init();
        Chat.init();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[1])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::serve);
        server.createContext("/photos/", Photos::serve);
        server.createContext("/unsafe/", Photos::serve);
        server.createContext("/unsafe/meta/", Server::serve);
        server.createContext("/v16.0/", Facebook::graph);
        server.createContext("/images/mobis/", Messages::picture);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("backend: https://" + ADDRESS + ":443 data " + dataDir.toAbsolutePath());
    }

    private static void serve(HttpExchange x) {
        int http = 200, code = 0;
        String message = "";
        Map<String, Object> payload = null;
        try {
            Req r = new Req(x);
            Route route = routes.get(r.method + " " + r.action);
            if (route == null) {
                http = 404;
                message = "Unknown endpoint " + r.method + " /" + r.path;
            } else synchronized (db) {
                try {
                    Chat.sync();
                    if (signedRoutes.get(r.method + " " + r.action)) authenticate(r);
                    payload = route.handle(r);
                } catch (Fail f) {
                    code = f.code;
                    message = f.getMessage();
                } finally {
                    db.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            http = 500;
            message = String.valueOf(e);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", map("errorCode", code, "errorMessage", message));
        if (payload != null) out.putAll(payload);
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + " -> " + http + " " + code);
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        try (OutputStream o = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(http, bytes.length);
            o.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the Authorization header (Credential=<accessToken>,Date=..,Signature=..): a known, unexpired
     * token, a date within SKEW_MS, and HMAC-SHA256(secretToken, "method=/<action>&date=<date>") where the
     * app's action is this request's path without query or a leading part of it ending in "/".
     * Anything else answers -220, which the app meets with an auto-login. A suspended account's sessions
     * answer -15 (the app's forced logout) except to logout and reactivate.
     */
    static void authenticate(Req r) throws Fail {
        Fail expired = new Fail(-220, "Session expired");
        Map<String, Object> session = db.table("sessions").get(r.auth.get("Credential"));
        String date = r.auth.get("Date"), signature = r.auth.get("Signature");
        if (session == null || ((Number) session.get("expires")).longValue() < System.currentTimeMillis()
                || date == null || signature == null || !inWindow(date)) throw expired;
        byte[] given = signature.getBytes(StandardCharsets.UTF_8);
        String secret = (String) session.get("secret");
        boolean ok = false;
        for (int end = 0; end <= r.path.length() && !ok; end++)
            if (end == r.path.length() || r.path.charAt(end) == '/') {
                String signed = r.path.substring(0, end == r.path.length() ? end : end + 1);
                ok = MessageDigest.isEqual(given, hmac("method=/" + signed + "&date=" + date, secret).getBytes(StandardCharsets.UTF_8));
            }
        r.user = db.find("users", "id", session.get("user"));
        if (!ok || r.user == null) throw expired;
        if (Accounts.status(r.user) == -2 && !r.action.equals(Keys.accion_logout) && !r.action.equals(Keys.accion_reactivate))
            throw new Fail(-15, "This account is suspended");
        r.token = r.auth.get("Credential");
        r.user.put("lastSeen", System.currentTimeMillis());
    }

    /**
     * Decrypts the request's AES-GCM credential (fields credential, tag, nonce: hex) with Keys.AES_KEY
     * and checks its "date": -225 when it does not decrypt, -224 with the server's epoch seconds as
     * message when the date is off by more than SKEW_MS. Returns the decrypted JSON object.
     */
    static Map<String, Object> credential(Req r) throws Fail {
        Map<String, Object> m = decrypt(r);
        Object date = m.get("date");
        if (!(date instanceof String) || !inWindow((String) date))
            throw new Fail(-224, String.valueOf(System.currentTimeMillis() / 1000));
        return m;
    }

    /** The request's AES-GCM credential (fields credential, tag, nonce: hex) decrypted; -225 when it does not decrypt. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> decrypt(Req r) throws Fail {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unhex(Keys.AES_KEY), "AES"),
                    new GCMParameterSpec(128, unhex(r.param("nonce"))));
            byte[] plain = c.doFinal(unhex(r.param("credential") + r.param("tag")));
            return (Map<String, Object>) Json.parse(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(-225, "Invalid credential");
        }
    }

    private static boolean inWindow(String date) {
        try {
            long t = LocalDateTime.parse(date, DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
            return Math.abs(t - System.currentTimeMillis()) <= SKEW_MS;
        } catch (Exception e) {
            return false;
        }
    }

    static String hmac(String msg, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        return b;
    }

    /** n random bytes as lowercase hex. */
    static String random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC) of an epoch-milliseconds time. */
    static String date(long millis) {
        return DATE.format(LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC));
    }

    /** An ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static int num(Object o, int otherwise) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        } catch (Exception e) {
            return otherwise;
        }
    }
}
