/*
 * Serves a local HTTP API in which each request passes through handle, which merges the query and,
 * for POST, the form body into one parameter map, runs the route while holding this server's
 * monitor, and turns any exception into a plain-text 500. Under /api/, answer picks the action
 * from the path and fills a JSON reply carrying the version, then retcode 1, or 0 with a Refusal's
 * detail and message. Tests call addPermit before grantPermit, and issueAssertion before login,
 * which the session-checked actions need first. Book and sample bytes are AES-encrypted on each
 * request under the key addFile made, which crypt_key wraps.
 */
package jp.velvaro.mdcms.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import jp.velvaro.mdcms.result.MDCMSResult.RetDetail;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.result.object.MDCMSTicket;

/**
 * Stand-in for the store/content server (MDCMS), which cannot be had here: a small HTTP server on
 * this machine. It is a plain stand-in for sign-in and purchase. It answers the client's actions
 * from its own state: accounts behind the assertion ids it issued, the devices logged in, the
 * permits each account holds, time tickets, the required app version. It serves thumbnails and
 * book files, encrypted under a content key that the download reply hands on in crypt_key. It
 * starts with nothing bought: only a caller of grantPermit or grantTicket (a test) gives any.
 * Samples are free: a sample download hands out the permit's own sample package, under its own
 * key and URL, never the book; a permit without one is refused. Checksums are not checked.
 */
public class MDCMSServer {
    /** The app's base key for crypt_key (AppBook.decryptCryptKey). */
    static final String BASE_KEY = "REPLACE_WITH_32_BYTE_AES_KEY_000";
    /** Where a permit's sample package is kept and served: /books/samples/{serviceid}/{permitid}. */
    private static final String SAMPLES = "samples/";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Map<String, String> assertions = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Map<String, MDCMSPermit> catalogue = new LinkedHashMap<>();
    private final Map<String, byte[]> books = new HashMap<>();
    private final Map<String, byte[]> contentKeys = new HashMap<>();
    private final Map<String, List<MDCMSPermit>> holdings = new HashMap<>();
    private final Map<String, MDCMSTicket> tickets = new LinkedHashMap<>();
    private final Map<String, String> ticketOwners = new HashMap<>();
    private String appRequire = "1.0.0";
    private String protocolVersion = "1.1.0";

    private static class Refusal extends Exception {
        final String detail;

        Refusal(String detail, String message) {
            super(message);
            this.detail = detail;
        }
    }

    public MDCMSServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", exchange -> handle(exchange, this::api));
        http.createContext("/image", exchange -> handle(exchange, this::image));
        http.createContext("/books/", exchange -> handle(exchange, this::book));
    }

    /** Starts a server on the port of the given base URL, e.g. "http://127.0.0.1:18080". */
    public static MDCMSServer start(String url) throws IOException {
        MDCMSServer server = new MDCMSServer(URI.create(url).getPort());
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A new assertion id, as the login page hands one to the app, for the given account. */
    public synchronized String issueAssertion(String account) {
        String assertionId = UUID.randomUUID().toString();
        assertions.put(assertionId, account);
        return assertionId;
    }

    /** Puts a permit and its book file (an unencrypted book package) in the store, with no sample. */
    public synchronized void addPermit(MDCMSPermit permit, byte[] book) {
        addPermit(permit, book, null);
    }

    /** Puts a permit, its book file and its sample package (another, smaller book; null for none) in the store. */
    public synchronized void addPermit(MDCMSPermit permit, byte[] book, byte[] sample) {
        catalogue.put(key(permit), permit);
        addFile(key(permit), book);
        if (sample != null) {
            addFile(SAMPLES + key(permit), sample);
        }
    }

    private void addFile(String key, byte[] file) {
        books.put(key, file);
        byte[] contentKey = new byte[16];
        random.nextBytes(contentKey);
        contentKeys.put(key, contentKey);
    }

    /** The account buys the permit: it is in its download list from now on. */
    public synchronized void grantPermit(String account, String serviceId, String permitId) {
        MDCMSPermit held = gson.fromJson(gson.toJson(catalogue.get(serviceId + "/" + permitId)), MDCMSPermit.class);
        held.permit_type = MDCMSPermit.Type.Product;
        held.download_time = timestamp(new Date());
        holdings.computeIfAbsent(account, a -> new ArrayList<>()).add(held);
    }

    /** Gives the account a ticket, available for transfer, of the given reading time; returns its id. */
    public synchronized String grantTicket(String account, String serviceId, MDCMSTicket.Type type, int seconds, String limitUse) {
        MDCMSTicket ticket = new MDCMSTicket();
        ticket.ticketid = "T" + (tickets.size() + 1);
        ticket.serviceid = serviceId;
        ticket.status = MDCMSTicket.Status.Available;
        ticket.type = type;
        ticket.time = seconds;
        ticket.limit_use = limitUse;
        ticket.issued = timestamp(new Date());
        tickets.put(ticket.ticketid, ticket);
        ticketOwners.put(ticket.ticketid, account);
        return ticket.ticketid;
    }

    public synchronized MDCMSTicket getTicket(String ticketId) {
        return tickets.get(ticketId);
    }

    public synchronized void setAppRequire(String version) {
        appRequire = version;
    }

    public synchronized void setProtocolVersion(String version) {
        protocolVersion = version;
    }

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                handler.handle(exchange, params);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void api(HttpExchange exchange, Map<String, String> params) throws Exception {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("version", protocolVersion);
        try {
            answer(action, params, reply);
            reply.put("retcode", "1");
            reply.put("retdetail", RetDetail.Default);
        } catch (Refusal refusal) {
            reply.put("retcode", "0");
            reply.put("retdetail", refusal.detail);
            reply.put("retmessage", refusal.getMessage());
        }
        send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void answer(String action, Map<String, String> p, Map<String, Object> reply) throws Exception {
        switch (action) {
            case "login": {
                String account = accountOf(p.get("assertionid"));
                devices.computeIfAbsent(account, a -> new HashSet<>()).add(p.get("devicecode"));
                loggedIn(reply, account);
                break;
            }
            case "logout":
                session(p).remove(p.get("devicecode"));
                reply.put("login", "0");
                break;
            case "check_login": {
                String account = assertions.get(p.get("assertionid"));
                if (account == null || !devices.getOrDefault(account, new HashSet<>()).contains(p.get("devicecode"))) {
                    throw new Refusal(RetDetail.NeedLogin, "Not logged in");
                }
                loggedIn(reply, account);
                break;
            }
            case "download":
                if ("0".equals(p.get("permit_type"))) {
                    MDCMSPermit permit = permit(p);
                    if (!books.containsKey(SAMPLES + key(permit))) {
                        throw new Refusal("2001", "No sample of this permit");
                    }
                    downloadReply(reply, permit, SAMPLES + key(permit));
                } else {
                    String account = accountOf(p.get("assertionid"));
                    loggedIn(reply, account);
                    downloadReply(reply, held(account, p));
                }
                break;
            case "redownload":
                session(p);
                downloadReply(reply, held(p.get("account"), p));
                break;
            case "download_list":
                if (!devices.containsKey(p.get("account"))) {
                    throw new Refusal(RetDetail.NeedLogin, "Not logged in");
                }
                reply.put("permit_list", holdings.getOrDefault(p.get("account"), new ArrayList<>()));
                break;
            case "permit_detail":
                reply.put("permit", permit(p));
                break;
            case "tt_check": {
                session(p);
                List<MDCMSTicket> found = new ArrayList<>();
                for (String id : p.get("ticketid").split(",")) {
                    MDCMSTicket ticket = ownTicket(p, id);
                    if (ticket == null) {
                        ticket = new MDCMSTicket();
                        ticket.ticketid = id;
                        ticket.status = MDCMSTicket.Status.NotFound;
                    }
                    found.add(ticket);
                }
                reply.put("ticket", found);
                break;
            }
            case "tt_basic": {
                session(p);
                List<MDCMSTicket> basic = new ArrayList<>();
                for (MDCMSTicket ticket : tickets.values()) {
                    if (ownTicket(p, ticket.ticketid) != null && ticket.type == MDCMSTicket.Type.Basic
                            && ticket.status == MDCMSTicket.Status.Available) {
                        basic.add(ticket);
                    }
                }
                reply.put("ticket", basic);
                break;
            }
            case "tt_use": {
                session(p);
                MDCMSTicket ticket = ownTicket(p, p.get("ticketid"));
                List<MDCMSTicket> used = new ArrayList<>();
                String result = "0";
                if (ticket != null) {
                    used.add(ticket);
                    if (ticket.status == MDCMSTicket.Status.Available || ticket.status == MDCMSTicket.Status.PartialAvailable) {
                        ticket.status = MDCMSTicket.Status.Transferred;
                        ticket.devicecode = p.get("devicecode");
                        ticket.transferred = timestamp(new Date());
                        result = "1";
                    } else if (transferredHere(ticket, p)) {
                        result = "2";
                    }
                }
                reply.put("result", result);
                reply.put("ticket", used);
                break;
            }
            case "tt_time": {
                session(p);
                MDCMSTicket ticket = ownTicket(p, p.get("ticketid"));
                boolean accepted = ticket != null && transferredHere(ticket, p);
                if (accepted) {
                    ticket.time = Math.max(0, Integer.parseInt(p.get("time")));
                    if (ticket.time == 0) {
                        ticket.status = MDCMSTicket.Status.Used;
                        ticket.used = timestamp(new Date());
                    }
                }
                reply.put("result", accepted ? "1" : "0");
                break;
            }
            case "check_limit": {
                Date limit = parseTimestamp(p.get("readinglimit"));
                reply.put("result", limit == null ? "0" : limit.after(new Date()) ? "1" : "2");
                break;
            }
            case "old_key":
                session(p);
                reply.put("crypt_key", cryptKey(contentKeys.get(key(held(p.get("account"), p)))));
                break;
            case "version_check":
                reply.put("app_require", appRequire);
                break;
            default:
                throw new Refusal(RetDetail.BadRequestLogin, "Unknown action " + action);
        }
    }

    private String accountOf(String assertionId) throws Refusal {
        String account = assertions.get(assertionId);
        if (account == null) {
            throw new Refusal(RetDetail.BadRequestLogin, "Invalid assertion");
        }
        return account;
    }

    private static void loggedIn(Map<String, Object> reply, String account) {
        reply.put("login", "1");
        reply.put("account", account);
    }

    /** The devices of a logged-in account; refuses when this device is not one of them. */
    private Set<String> session(Map<String, String> p) throws Refusal {
        Set<String> session = devices.get(p.get("account"));
        if (session == null || (p.containsKey("devicecode") && !session.contains(p.get("devicecode")))) {
            throw new Refusal(RetDetail.NeedLogin, "Not logged in");
        }
        return session;
    }

    private MDCMSPermit permit(Map<String, String> p) throws Refusal {
        MDCMSPermit permit = catalogue.get(p.get("serviceid") + "/" + p.get("permitid"));
        if (permit == null) {
            throw new Refusal("2001", "No such permit");
        }
        return permit;
    }

    private MDCMSPermit held(String account, Map<String, String> p) throws Refusal {
        for (MDCMSPermit permit : holdings.getOrDefault(account, new ArrayList<>())) {
            if (permit.service_id.equals(p.get("serviceid")) && permit.permit_id.equals(p.get("permitid"))) {
                return permit;
            }
        }
        throw new Refusal("2002", "Permit not purchased");
    }

    private MDCMSTicket ownTicket(Map<String, String> p, String ticketId) {
        MDCMSTicket ticket = tickets.get(ticketId);
        boolean own = ticket != null && p.get("account").equals(ticketOwners.get(ticketId))
                && ticket.serviceid.equals(p.get("serviceid"));
        return own ? ticket : null;
    }

    private static boolean transferredHere(MDCMSTicket ticket, Map<String, String> p) {
        return ticket.status == MDCMSTicket.Status.Transferred && p.get("devicecode").equals(ticket.devicecode);
    }

    private static String key(MDCMSPermit permit) {
        return permit.service_id + "/" + permit.permit_id;
    }

    private void downloadReply(Map<String, Object> reply, MDCMSPermit permit) throws Exception {
        downloadReply(reply, permit, key(permit));
    }

    /** The permit, and the address and content key of the file kept under the given key. */
    private void downloadReply(Map<String, Object> reply, MDCMSPermit permit, String file) throws Exception {
        reply.put("permit", permit);
        reply.put("url", getUrl() + "/books/" + file);
        reply.put("crypt_key", cryptKey(contentKeys.get(file)));
    }

    /** A random block, then the content key, encrypted under the base key as the app decrypts it. */
    private String cryptKey(byte[] contentKey) throws Exception {
        byte[] plain = new byte[32];
        random.nextBytes(plain);
        System.arraycopy(contentKey, 0, plain, 16, 16);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BASE_KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(iv));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(plain)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** GET /books/{serviceid}/{permitid} or /books/samples/...: the book or sample file, encrypted with AES under its content key. */
    private void book(HttpExchange exchange, Map<String, String> params) throws Exception {
        String key = exchange.getRequestURI().getPath().substring("/books/".length());
        if (!books.containsKey(key)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKeys.get(key), "AES"));
        send(exchange, 200, "application/octet-stream", cipher.doFinal(books.get(key)));
    }

    /** GET /image?type=&serviceid=&id=&size=: a plain cover, one colour per permit. */
    private void image(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (!catalogue.containsKey(p.get("serviceid") + "/" + p.get("id"))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int size = Integer.parseInt(p.getOrDefault("size", "240"));
        BufferedImage cover = new BufferedImage(size * 3 / 4, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((p.get("id").hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < cover.getHeight(); y++) {
            for (int x = 0; x < cover.getWidth(); x++) {
                cover.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(cover, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format;
    }

    private static String timestamp(Date date) {
        return format().format(date);
    }

    private static Date parseTimestamp(String text) {
        try {
            return format().parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
