// Stand-in for the app's backend: an in-memory HTTPS JSON API plus the download hosts, for tests only.
package stubs.server;

import static stubs.server.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves api.service.example, downloads.example and rules.example on 127.0.0.1 (port 443 unless
 * {@code stub.server.port} says otherwise). All state lives in the static maps below; tests may
 * read and change it directly. Nothing here ever marks an order paid.
 */
public final class StandInServer {
    public static final String PASSWORD = "changeit";
    public static final List<String> HOSTS = List.of("api.service.example", "downloads.example", "rules.example");
    public static final long CONFIG_VERSION = 20270101000000L;
    public static final int LATEST_VERSION_CODE = 19;

    /** Seconds an access token stays valid; tests may shorten it. */
    public static volatile long accessTtlSeconds = 3600;
    /** When true, /v1/nodes and /v1/client/config answer subscription_required without an active plan. */
    public static volatile boolean requireSubscription = false;
    /** Requests with a lower X-App-Version-Code header answer upgrade_required (426). */
    public static volatile long minVersionCode = 0;

    public static final class User {
        public final String id;
        public final String inviteCode;
        public final Instant createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        public volatile String email;
        public volatile String invitedBy;
        public volatile boolean pendingBonus;
        public volatile int invitedCount;
        public volatile int rewardedCount;
        public volatile long trafficUsed;

        User(String id, String inviteCode) { this.id = id; this.inviteCode = inviteCode; }
    }

    public static final class Order {
        public final String id, userId, planId, chain, chainName, token, address, amount;
        public final Instant createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        public final Instant expiresAt = createdAt.plus(Duration.ofMinutes(30));
        /** "pending", "paid" or "expired". Only test code may set "paid". */
        public volatile String status = "pending";

        Order(String id, String userId, String planId, String chain, String chainName, String token,
              String address, String amount) {
            this.id = id; this.userId = userId; this.planId = planId; this.chain = chain;
            this.chainName = chainName; this.token = token; this.address = address; this.amount = amount;
        }
    }

    /** An access or refresh token bound to a user. */
    public static final class Token {
        public final String userId;
        public volatile long expiresAtMillis;

        Token(String userId, long expiresAtMillis) { this.userId = userId; this.expiresAtMillis = expiresAtMillis; }
    }

    private record Device(String secret, String[] userId) {}

    private record Plan(String id, String name, int durationDays, long trafficLimitBytes, String price, int periodDays) {}

    private static final class Fail extends RuntimeException {
        final int status;
        final String key;

        Fail(int status, String key) { super(key, null, false, false); this.status = status; this.key = key; }
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Token> ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Token> REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, String> EMAIL_CODES = new ConcurrentHashMap<>();
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long GIB = 1L << 30;
    private static final List<Plan> PLANS = List.of(
            new Plan("month", "Monthly", 30, 100 * GIB, "4.99", 30),
            new Plan("quarter", "Quarterly", 90, 100 * GIB, "12.99", 30),
            new Plan("year", "Yearly", 365, 200 * GIB, "44.99", 30));
    private static final List<String[]> PAY = List.of( // chain, chainName, token, address
            new String[] {"bsc", "BNB Smart Chain", "USDT", "0x5a1d0c2b3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b"},
            new String[] {"bsc", "BNB Smart Chain", "USDC", "0x5a1d0c2b3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b"},
            new String[] {"polygon", "Polygon", "USDT", "0x7b2e1d3c4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c"},
            new String[] {"polygon", "Polygon", "USDC", "0x7b2e1d3c4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c"},
            new String[] {"tron", "TRON", "USDT", "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE"},
            new String[] {"solana", "Solana", "USDT", "7xKXtg2CW87d97TXJSDpbD5jBkheTqA83TZRuJosgAsU"},
            new String[] {"solana", "Solana", "USDC", "7xKXtg2CW87d97TXJSDpbD5jBkheTqA83TZRuJosgAsU"});

    private static HttpsServer server;
    private static ExecutorService executor;
    private static ServerSocket probeSocket;
    private static int closedPort;
    private static KeyPair configKeys;
    private static int amountCounter;

    private StandInServer() {}

    public static Map<String, User> users() { return USERS; }
    public static Map<String, Order> orders() { return ORDERS; }
    public static Map<String, Token> accessTokens() { return ACCESS; }
    public static Map<String, Token> refreshTokens() { return REFRESH; }

    /** The last code sent to this address, or null. */
    public static String lastEmailCode(String email) { return EMAIL_CODES.get(email.trim().toLowerCase()); }

    public static synchronized int port() { return server == null ? -1 : server.getAddress().getPort(); }

    /** Port of the always-open TCP listener used as the reachable nodes' address. */
    public static synchronized int probePort() { return probeSocket == null ? -1 : probeSocket.getLocalPort(); }

    /** Forgets all users, devices, tokens, codes and orders. */
    public static void reset() {
        DEVICES.clear(); USERS.clear(); ACCESS.clear(); REFRESH.clear(); EMAIL_CODES.clear(); ORDERS.clear();
    }

    /** Starts the server; a no-op when already running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        int port = Integer.getInteger("stub.server.port", 443);
        Path keystore = Path.of(prop("stub.server.keystore", null, "target/stub-server.p12"));
        Path truststore = Path.of(prop("stub.server.truststore", "javax.net.ssl.trustStore", "target/stub-truststore.p12"));
        Path hosts = Path.of(prop("stub.server.hosts", "jdk.net.hosts.file", "target/hosts"));
        ensureCertificates(keystore, truststore);
        if (hosts.toAbsolutePath().getParent() != null) Files.createDirectories(hosts.toAbsolutePath().getParent());
        String address = System.getProperty("stub.server.address", "127.0.0.1");
        Files.writeString(hosts, address + " " + String.join(" ", HOSTS) + "\n");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName(address);
        probeSocket = new ServerSocket(0, 50, lo);
        try (ServerSocket s = new ServerSocket(0, 1, lo)) { closedPort = s.getLocalPort(); }
        Thread acceptor = new Thread(() -> {
            ServerSocket ss = probeSocket;
            while (!ss.isClosed()) {
                try { ss.accept().close(); /* a connect is all a latency probe needs */ } catch (IOException e) { /* closed */ }
            }
        }, "stand-in-probe");
        acceptor.setDaemon(true);
        acceptor.start();

        buildFiles();
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-http"); t.setDaemon(true); return t; });
        HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StandInServer::handle);
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    /** Stops the server and its probe listener; state is kept (see {@link #reset()}). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        try { probeSocket.close(); } catch (IOException ignored) { }
        server = null;
        probeSocket = null;
    }

    /** Start command: optional first argument is the keystore path. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stub.server.keystore", args[0]);
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        System.out.println("stand-in server on https://" + System.getProperty("stub.server.address", "127.0.0.1") + ":" + port() + " for " + HOSTS);
        Thread.currentThread().join();
    }

    private static String prop(String own, String fallback, String def) {
        String v = System.getProperty(own);
        if (v == null && fallback != null) v = System.getProperty(fallback);
        return v == null || v.isEmpty() ? def : v;
    }

    private static void ensureCertificates(Path keystore, Path truststore) throws Exception {
        for (Path p : List.of(keystore, truststore)) {
            Path parent = p.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
        }
        if (!Files.exists(keystore)) {
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-sigalg", "SHA256withECDSA", "-dname", "CN=api.service.example", "-validity", "3650",
                    "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            Files.deleteIfExists(truststore);
        }
        Path pem = truststore.toAbsolutePath().resolveSibling("stub-server.pem");
        if (!Files.exists(truststore) || !Files.exists(pem)) {
            Files.deleteIfExists(truststore);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keystore.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(),
                    "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private static KeyPair configKeys() {
        if (configKeys == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                configKeys = g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return configKeys;
    }

    // ---- downloads -------------------------------------------------------------------------

    private static final String APK = "app-1.9.0.apk";

    private static void buildFiles() {
        FILES.put("downloads.example/download/" + APK, fakeBytes("universal apk", 48 * 1024));
        FILES.put("downloads.example/download/app-1.9.0-arm64-v8a.apk", fakeBytes("arm64-v8a apk", 40 * 1024));
        FILES.put("downloads.example/download/app-1.9.0-armeabi-v7a.apk", fakeBytes("armeabi-v7a apk", 36 * 1024));
        FILES.put("rules.example/download/geoip.dat", fakeBytes("geoip " + CONFIG_VERSION, 16 * 1024));
    }

    /** Deterministic bytes, so the announced sha256/size stay the same across restarts. */
    private static byte[] fakeBytes(String label, int size) {
        byte[] b = new byte[size];
        byte[] head = ("PK\u0003\u0004stand-in " + label + "\n").getBytes(StandardCharsets.ISO_8859_1);
        for (int k = 0; k < size; k++) b[k] = k < head.length ? head[k] : (byte) (k * 31 + label.length());
        return b;
    }

    private static Map<String, Object> fileInfo(String host, String name) {
        byte[] b = FILES.get(host + "/download/" + name);
        return obj("url", "https://" + host + "/download/" + name, "sha256", sha256(b), "size", (long) b.length);
    }

    private static String sha256(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                byte[] b = "GET".equals(ex.getRequestMethod()) ? FILES.get(host + path) : null;
                if (b == null) { send(ex, 404, obj("error", "not_found")); return; }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(b); }
                return;
            }
            Object result;
            int status = 200;
            try {
                result = route(ex, path);
            } catch (Fail f) {
                status = f.status;
                result = obj("error", f.key);
            } catch (Exception e) {
                status = 500;
                result = obj("error", "internal");
            }
            send(ex, status, result);
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static final Pattern ORDER_PATH = Pattern.compile("/v1/orders/([A-Za-z0-9_-]+)(/claim)?");

    private static Object route(HttpExchange ex, String path) throws IOException {
        String version = ex.getRequestHeaders().getFirst("X-App-Version-Code");
        if (version != null && version.matches("\\d{1,18}") && Long.parseLong(version) < minVersionCode) {
            throw new Fail(426, "upgrade_required");
        }
        String m = ex.getRequestMethod();
        Map<String, Object> body = "POST".equals(m) ? readBody(ex) : Map.of();
        String q = ex.getRequestURI().getRawQuery();
        synchronized (StandInServer.class) {
            switch (m + " " + path) {
                case "POST /v1/auth/device": return registerDevice(body);
                case "POST /v1/auth/refresh": return refresh(body);
                case "POST /v1/auth/email/code": return emailCode(user(ex), body);
                case "POST /v1/auth/email/verify": return emailVerify(ex, user(ex), body);
                case "GET /v1/account": return account(user(ex));
                case "GET /v1/nodes": return obj("nodes", nodes(subscribed(user(ex))));
                case "GET /v1/client/config": return clientConfig(subscribed(user(ex)), q);
                case "GET /v1/app/config": return appConfig();
                case "GET /v1/app/android/latest": return latest();
                case "GET /v1/plans": return obj("plans", PLANS.stream().map(StandInServer::planJson).toList());
                case "GET /v1/pay/options": user(ex); return obj("options", PAY.stream()
                        .map(o -> obj("chain", o[0], "chainName", o[1], "token", o[2], "address", o[3])).toList());
                case "POST /v1/orders": return orderJson(createOrder(user(ex), body));
                case "GET /v1/invite": return inviteJson(user(ex));
                case "POST /v1/invite/redeem": return redeem(user(ex), body);
                default: break;
            }
            Matcher om = ORDER_PATH.matcher(path);
            if (om.matches()) {
                User u = user(ex);
                Order o = ORDERS.get(om.group(1));
                if (om.group(2) == null && "GET".equals(m) || om.group(2) != null && "POST".equals(m)) {
                    if (o == null || !o.userId.equals(u.id)) throw new Fail(404, "order_not_found");
                    if (om.group(2) == null) return orderJson(o);
                    if (str(body, "txHash") == null) throw new Fail(400, "bad_request");
                    if ("paid".equals(o.status)) return orderJson(o);
                    // Checking a chain is billing, which this stand-in does not do.
                    throw new Fail(400, "tx_not_found");
                }
            }
            throw new Fail(404, "not_found");
        }
    }

    private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return Map.of();
        try {
            if (Json.parse(text) instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) map;
                return m;
            }
        } catch (IllegalArgumentException ignored) { }
        throw new Fail(400, "bad_request");
    }

    private static String str(Map<String, Object> body, String key) {
        return body.get(key) instanceof String s && !s.isBlank() ? s.trim() : null;
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- auth ------------------------------------------------------------------------------

    private static User user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Token t = h != null && h.startsWith("Bearer ") ? ACCESS.get(h.substring(7).trim()) : null;
        if (t == null || t.expiresAtMillis <= System.currentTimeMillis()) throw new Fail(401, "unauthorized");
        User u = USERS.get(t.userId);
        if (u == null) throw new Fail(401, "unauthorized");
        return u;
    }

    private static Map<String, Object> session(String userId) {
        String access = randomToken(32), refresh = randomToken(32);
        long ttl = accessTtlSeconds;
        ACCESS.put(access, new Token(userId, System.currentTimeMillis() + ttl * 1000));
        REFRESH.put(refresh, new Token(userId, Long.MAX_VALUE));
        return obj("userId", userId, "accessToken", access, "accessExpiresIn", ttl, "refreshToken", refresh);
    }

    private static User newUser() {
        String code;
        do {
            code = "";
            for (int k = 0; k < 8; k++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32));
        } while (inviter(code) != null);
        User u = new User("u_" + randomToken(9), code);
        USERS.put(u.id, u);
        return u;
    }

    private static Object registerDevice(Map<String, Object> body) {
        String secret = str(body, "secret");
        String deviceId = str(body, "deviceId");
        if (secret == null || !secret.matches("[A-Za-z0-9_-]{43}")) throw new Fail(400, "bad_request");
        if (deviceId == null) { // the client may not know its id yet: find the device by its secret
            deviceId = DEVICES.entrySet().stream().filter(e -> e.getValue().secret().equals(secret))
                    .map(Map.Entry::getKey).findFirst().orElse("d_" + randomToken(12));
        }
        Device d = DEVICES.get(deviceId);
        if (d != null && !d.secret().equals(secret)) throw new Fail(401, "unauthorized");
        if (d == null) {
            d = new Device(secret, new String[] {newUser().id});
            DEVICES.put(deviceId, d);
        }
        Map<String, Object> s = session(d.userId()[0]);
        s.put("deviceId", deviceId);
        return s;
    }

    private static Object refresh(Map<String, Object> body) {
        String token = str(body, "refreshToken");
        Token t = token == null ? null : REFRESH.remove(token);
        if (t == null || !USERS.containsKey(t.userId)) throw new Fail(401, "unauthorized");
        return session(t.userId);
    }

    private static String email(Map<String, Object> body) {
        String e = str(body, "email");
        if (e == null || e.length() > 254 || !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}")) throw new Fail(400, "bad_request");
        e = e.toLowerCase();
        if (e.endsWith("@mailinator.com")) throw new Fail(400, "email_not_allowed");
        return e;
    }

    private static Object emailCode(User u, Map<String, Object> body) {
        String e = email(body);
        if (u.email != null && !u.email.equals(e)) throw new Fail(409, "email_already_bound");
        EMAIL_CODES.put(e, String.format("%06d", RANDOM.nextInt(1_000_000)));
        return obj("sent", true);
    }

    private static Object emailVerify(HttpExchange ex, User u, Map<String, Object> body) {
        String e = email(body);
        String code = str(body, "code");
        if (code == null || !code.equals(EMAIL_CODES.get(e))) throw new Fail(400, "invalid_code");
        if (u.email != null && !u.email.equals(e)) throw new Fail(409, "email_already_bound");
        User owner = USERS.values().stream().filter(x -> e.equals(x.email)).findFirst().orElse(null);
        boolean recovered = owner != null && owner != u;
        if (recovered && activePlan(u) != null) throw new Fail(409, "account_has_plan");
        EMAIL_CODES.remove(e);
        boolean bonus = !recovered && u.email == null;
        if (recovered) { // move this device (and its future sessions) to the account that owns the email
            String token = ex.getRequestHeaders().getFirst("Authorization").substring(7).trim();
            ACCESS.remove(token);
            DEVICES.values().stream().filter(d -> d.userId()[0].equals(u.id)).forEach(d -> d.userId()[0] = owner.id);
        } else {
            u.email = e;
        }
        Map<String, Object> s = session(recovered ? owner.id : u.id);
        s.put("recovered", recovered);
        s.put("trialBonus", bonus);
        return s;
    }

    // ---- account, nodes, config ------------------------------------------------------------

    private static Plan plan(String id) { return PLANS.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null); }

    /** The newest paid order whose plan has not run out, or null. */
    private static Order activePlan(User u) {
        return ORDERS.values().stream().filter(o -> o.userId.equals(u.id) && "paid".equals(o.status))
                .filter(o -> o.createdAt.plus(Duration.ofDays(plan(o.planId).durationDays())).isAfter(Instant.now()))
                .max((a, b) -> a.createdAt.compareTo(b.createdAt)).orElse(null);
    }

    private static boolean everPaid(User u) {
        return ORDERS.values().stream().anyMatch(o -> o.userId.equals(u.id) && "paid".equals(o.status));
    }

    private static User subscribed(User u) {
        if (requireSubscription && activePlan(u) == null) throw new Fail(403, "subscription_required");
        return u;
    }

    private static Object account(User u) {
        Order o = activePlan(u);
        Plan p = o == null ? null : plan(o.planId);
        String expires = null, reset = null;
        if (p != null) {
            expires = o.createdAt.plus(Duration.ofDays(p.durationDays())).toString();
            long periods = Duration.between(o.createdAt, Instant.now()).toDays() / p.periodDays() + 1;
            reset = o.createdAt.plus(Duration.ofDays(periods * p.periodDays())).toString();
        }
        return obj("planId", p == null ? null : p.id(), "planName", p == null ? null : p.name(), "active", p != null,
                "email", u.email, "trafficUsed", u.trafficUsed, "trafficTotal", p == null ? 0L : p.trafficLimitBytes(),
                "expiresAt", expires, "resetAt", reset);
    }

    private static List<Object> nodes(User u) {
        int open = probePort();
        return List.of(node("hk-1", "Hong Kong 1", "HK", false, open, "7d3f0c9e-1b2a-4c5d-8e6f-0a1b2c3d4e5f"),
                node("jp-1", "Tokyo 1", "JP", true, open, "8e4a1dab-2c3b-4d6e-9f70-1b2c3d4e5f60"),
                node("us-down", "Los Angeles (offline)", "US", false, closedPort, "9f5b2ebc-3d4c-4e7f-a081-2c3d4e5f6071"));
    }

    private static Map<String, Object> node(String id, String name, String region, boolean ipv6, int port, String uuid) {
        Map<String, Object> user = obj("id", uuid, "encryption", "none", "flow", "");
        Map<String, Object> outbound = obj("protocol", "vless", "tag", "proxy",
                "settings", obj("vnext", List.of(obj("address", System.getProperty("stub.server.address", "127.0.0.1"), "port", port, "users", List.of(user)))),
                "streamSettings", obj("network", "tcp", "security", "none"));
        return obj("id", id, "name", name, "region", region, "ipv6", ipv6, "outbound", outbound);
    }

    private static Object clientConfig(User u, String query) {
        Map<String, String> q = new LinkedHashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        Object outbound = nodes(u).stream().map(n -> (Map<?, ?>) n).filter(n -> n.get("id").equals(q.get("node")))
                .map(n -> n.get("outbound")).findFirst().orElseThrow(() -> new Fail(404, "bad_request"));
        String mode = q.getOrDefault("mode", "smart");
        Map<String, Object> config = obj(
                "log", obj("loglevel", "warning"),
                "dns", obj(),
                "inbounds", List.of(obj("tag", "socks-in", "protocol", "socks", "listen", "127.0.0.1", "port", 10808,
                        "settings", obj("udp", true))),
                "outbounds", List.of(outbound, obj("protocol", "freedom", "tag", "direct")),
                "routing", obj("domainStrategy", "AsIs", "rules", List.of()));
        return obj("config", config, "mode", mode);
    }

    private static Object appConfig() throws IOException {
        Map<String, Object> geo = fileInfo("rules.example", "geoip.dat");
        geo.remove("size");
        geo.put("version", CONFIG_VERSION);
        Map<String, Object> payload = obj("version", CONFIG_VERSION,
                "notice", obj("id", "notice-2027-01", "title", "Stand-in notice",
                        "body", "This notice comes from the test backend.", "url", "https://downloads.example/download/notes"),
                "flags", obj("purchase", true, "invite", true, "emailBind", true),
                "texts", obj("settings.purchaseSubtitle", "Plans from 4.99 USDT", "settings.inviteSubtitle", "Invite friends",
                        "settings.emailUnbound", "No email bound", "purchase.renewNote", "Renewing extends your plan"),
                "supportEmail", "support@api.service.example",
                "geo", obj("geoip.dat", geo));
        String text = Json.write(payload);
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(configKeys().getPrivate());
            sig.update(text.getBytes(StandardCharsets.UTF_8));
            return obj("payload", text, "sig", Base64.getEncoder().encodeToString(sig.sign()));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Object latest() {
        Map<String, Object> r = fileInfo("downloads.example", APK);
        Map<String, Object> out = obj("versionCode", LATEST_VERSION_CODE, "versionName", "1.9.0");
        out.putAll(r);
        out.put("force", false);
        out.put("abis", obj("arm64-v8a", fileInfo("downloads.example", "app-1.9.0-arm64-v8a.apk"),
                "armeabi-v7a", fileInfo("downloads.example", "app-1.9.0-armeabi-v7a.apk")));
        return out;
    }

    // ---- plans, orders, invites ------------------------------------------------------------

    private static Object planJson(Plan p) {
        return obj("id", p.id(), "name", p.name(), "durationDays", p.durationDays(),
                "trafficLimitBytes", p.trafficLimitBytes(), "price", p.price(), "trafficPeriodDays", p.periodDays());
    }

    private static Order createOrder(User u, Map<String, Object> body) {
        Plan p = plan(String.valueOf(str(body, "planId")));
        String chain = str(body, "chain"), token = str(body, "token");
        if (p == null || chain == null || token == null) throw new Fail(400, "bad_request");
        String[] opt = PAY.stream().filter(o -> o[0].equals(chain) && o[2].equals(token)).findFirst()
                .orElseThrow(() -> new Fail(400, "payment_method_unavailable"));
        long pending = ORDERS.values().stream().filter(o -> o.userId.equals(u.id) && "pending".equals(status(o))).count();
        if (pending >= 5) throw new Fail(429, "too_many_pending_orders");
        amountCounter = amountCounter % 9999 + 1;
        String amount = new BigDecimal(p.price()).setScale(2) + String.format("%04d", amountCounter);
        Order o = new Order("ord_" + randomToken(12), u.id, p.id(), opt[0], opt[1], opt[2], opt[3], amount);
        ORDERS.put(o.id, o);
        return o;
    }

    private static String status(Order o) {
        if ("pending".equals(o.status) && Instant.now().isAfter(o.expiresAt)) o.status = "expired";
        return o.status;
    }

    private static Object orderJson(Order o) {
        return obj("id", o.id, "chain", o.chain, "chainName", o.chainName, "token", o.token, "address", o.address,
                "amount", o.amount, "status", status(o), "expiresAt", o.expiresAt.toString(), "planId", o.planId);
    }

    private static User inviter(String code) {
        return USERS.values().stream().filter(x -> x.inviteCode.equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    private static Object inviteJson(User u) {
        Instant until = u.createdAt.plus(Duration.ofDays(7));
        boolean can = u.invitedBy == null && !everPaid(u) && Instant.now().isBefore(until);
        return obj("code", u.inviteCode, "invitedCount", u.invitedCount, "rewardedCount", u.rewardedCount,
                "rewardsLeftThisYear", Math.max(0, 12 - u.rewardedCount), "invitedBy", u.invitedBy != null,
                "pendingBonus", u.pendingBonus, "canRedeem", can, "redeemUntil", until.toString());
    }

    private static Object redeem(User u, Map<String, Object> body) {
        String code = str(body, "code");
        User by = code == null ? null : inviter(code);
        if (by == null) throw new Fail(400, "invite_code_invalid");
        if (by == u) throw new Fail(400, "invite_self");
        if (u.invitedBy != null) throw new Fail(400, "invite_already");
        if (everPaid(u)) throw new Fail(400, "invite_after_paid");
        if (Instant.now().isAfter(u.createdAt.plus(Duration.ofDays(7)))) throw new Fail(400, "invite_expired");
        u.invitedBy = by.id;
        u.pendingBonus = true;
        by.invitedCount++;
        return inviteJson(u);
    }
}
