// Stand-in for the app's web backend (users, API keys, friend requests, blocks, avatars); data in memory. JDK only.
// Run: java -Djava.awt.headless=true stubs/server/Backend.java port keystore.p12   (HTTPS on 127.0.0.1; start.sh makes the
// PKCS12 key store, password "hellowtls", for www.chatservice.example and the trust store that the app's JVM gets)

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Backend {
    static final String BASE = "https://www.chatservice.example/hellowv1";
    static final java.nio.charset.Charset L = StandardCharsets.ISO_8859_1, U = StandardCharsets.UTF_8;

    static final class User { int id; String name, email, password, jid, token, avatar, status = "Hey there! I am using HelloW!"; long lastSeen; }
    static final class Rec { int id, from, to; String state; } // state: pending | accepted | block (from = the blocker)

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> keys = new HashMap<>();
    static final Map<Integer, Rec> recs = new LinkedHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final SecureRandom rnd = new SecureRandom();
    static int nextUser = 1, nextRec = 1, nextFile = 1;

    /** Thrown to answer {"status":"fail","data":msg}. */
    static final class Fail extends RuntimeException { final int code; Fail(String m) { this(200, m); } Fail(int c, String m) { super(m); code = c; } }

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(a[0]);
        char[] pw = "hellowtls".toCharArray();
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, pw); }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", Backend::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("backend listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath().replaceAll("/+", "/");
        int code = 200; Object data; boolean ok = true;
        try {
            if (path.startsWith("/hellowv1/avatar/")) { avatarFile(x, path.substring(17)); return; }
            Map<String, String> p = new HashMap<>(); Map<String, byte[]> f = new HashMap<>();
            parseParams(x, p, f);
            synchronized (Backend.class) { data = route(x, path, p, f); }
        } catch (Fail e) { ok = false; code = e.code; data = e.getMessage();
        } catch (Exception e) { ok = false; code = 500; data = "ERROR: " + e; e.printStackTrace(); }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", ok ? "success" : "fail"); reply.put("data", data);
        String body = json(reply);
        System.out.println(x.getRequestMethod() + " " + path + " -> " + code + (ok ? " success" : " fail " + data));
        send(x, code, "application/json; charset=utf-8", body.getBytes(U));
    }

    static Object route(HttpExchange x, String path, Map<String, String> p, Map<String, byte[]> f) {
        String r = path.replaceFirst("^/hellowv1", "").replaceFirst("/format/json/?$", "").replaceFirst("/$", "");
        if (r.equals("/user/register")) return register(p);
        if (r.equals("/user/login")) return login(p);
        if (!r.startsWith("/api/")) throw new Fail(404, "NOT_FOUND");
        String key = p.getOrDefault("X-API-KEY", x.getRequestHeaders().getFirst("X-API-KEY"));
        Integer me = key == null ? null : keys.get(key);
        if (me == null) throw new Fail(403, "INVALID_KEY");
        switch (r.substring(5)) {
            case "user/friends": return list(byJid(p.get("j_id")), "accepted", 0, "NO_FRIEND_FOUND");
            case "user/incoming": return list(byJid(p.get("j_id")), "pending", -1, "NO_REQUEST_FOUND");
            case "user/outgoing": return list(byJid(p.get("j_id")), "pending", 1, "NO_REQUEST_FOUND");
            case "user/search": return search(p.getOrDefault("term", ""), p.get("j_id"));
            case "user/add": return create(p, "pending");
            case "user/addblock": return create(p, "block");
            case "user/accept": { Rec c = mine(p, me, "pending"); c.state = "accepted"; return rec(c); }
            case "user/reject": {
                Rec c = mine(p, me, null);
                if (c.state.equals("block")) throw new Fail("IS_BLOCK");
                recs.remove(c.id); return rec(c);
            }
            case "user/block": {
                Rec c = mine(p, me, null);
                int other = c.from == me ? c.to : c.from;
                c.from = me; c.to = other; c.state = "block"; return rec(c);
            }
            case "user/unblock": { Rec c = mine(p, me, "block"); recs.remove(c.id); return rec(c); }
            case "user/profile": return profile(byJid(p.get("f_j_id")), byJid(p.get("t_j_id")));
            case "user/update": {
                User u = byJid(p.get("j_id"));
                u.status = need(p, "user_status"); return user(u);
            }
            case "user/avatar": {
                User u = byJid(p.get("j_id"));
                byte[] img = f.get("avatar");
                if (img == null || img.length == 0) throw new Fail("NO_FILE");
                String name = u.id + "-" + nextFile++ + ".png";
                files.put(name, img);
                return u.avatar = BASE + "/avatar/" + name;
            }
            default: throw new Fail(404, "NOT_FOUND");
        }
    }

    static Object register(Map<String, String> p) {
        String email = need(p, "email").trim(), pw = need(p, "password");
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) throw new Fail("EMAIL_EXISTS");
        User u = new User();
        u.id = nextUser++; u.email = email; u.password = pw;
        u.name = p.getOrDefault("name", email.replaceFirst("@.*", ""));
        u.jid = p.getOrDefault("j_id", email.replaceFirst("@.*", ""));
        u.token = p.get("token");
        u.avatar = BASE + "/avatar/default-" + u.id + ".png";
        u.lastSeen = System.currentTimeMillis();
        users.put(u.id, u);
        return user(u);
    }

    static Object login(Map<String, String> p) {
        String email = need(p, "email"), pw = need(p, "password");
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email.trim()) && u.password.equals(pw)) {
                u.lastSeen = System.currentTimeMillis();
                byte[] kb = new byte[16]; rnd.nextBytes(kb);
                String k = String.format("%032x", new java.math.BigInteger(1, kb));
                keys.put(k, u.id);
                Map<String, Object> m = user(u);
                m.put("j_id", u.jid); m.put("key", k);
                return m;
            }
        throw new Fail("WRONG_EMAIL_OR_PASSWORD");
    }

    /** dir 0: either direction; 1: records from u; -1: records to u. */
    static Object list(User u, String state, int dir, String none) {
        List<Object> out = new ArrayList<>();
        for (Rec c : recs.values()) {
            if (!c.state.equals(state)) continue;
            if ((dir >= 0 && c.from == u.id) || (dir <= 0 && c.to == u.id)) {
                Map<String, Object> m = user(users.get(c.from == u.id ? c.to : c.from));
                m.put("f_id", c.id); out.add(m);
            }
        }
        if (out.isEmpty()) throw new Fail(none);
        return out;
    }

    static Object search(String term, String jid) {
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (User u : users.values())
            if (!u.jid.equals(jid) && (u.name.toLowerCase(Locale.ROOT).contains(t) || u.email.toLowerCase(Locale.ROOT).contains(t)))
                out.add(user(u));
        if (out.isEmpty()) throw new Fail("NO_USER_FOUND");
        return out;
    }

    static Object create(Map<String, String> p, String state) {
        User f = byJid(p.get("f_j_id")), t = byJid(p.get("t_j_id"));
        if (f == t) throw new Fail("SAME_USER");
        if (between(f, t) != null) throw new Fail("ALREADY_SEND");
        Rec c = new Rec(); c.id = nextRec++; c.from = f.id; c.to = t.id; c.state = state;
        recs.put(c.id, c);
        return profile(f, t);
    }

    static Rec mine(Map<String, String> p, int me, String state) {
        Rec c;
        try { c = recs.get(Integer.parseInt(need(p, "f_id").trim())); } catch (NumberFormatException e) { c = null; }
        if (c == null) throw new Fail("NOT_FOUND");
        if (c.from != me && c.to != me) throw new Fail("NOT_ALLOWED");
        if (state != null && !c.state.equals(state)) throw new Fail("NOT_" + state.toUpperCase(Locale.ROOT));
        return c;
    }

    static Rec between(User a, User b) {
        for (Rec c : recs.values())
            if ((c.from == a.id && c.to == b.id) || (c.from == b.id && c.to == a.id)) return c;
        return null;
    }

    static Map<String, Object> profile(User f, User t) {
        Rec c = between(f, t);
        String s = c == null ? "" : c.state;
        Map<String, Object> m = user(t);
        m.put("f_id", c == null ? -1 : c.id);
        m.put("is_friend", "" + s.equals("accepted"));
        m.put("is_friend_in", "" + (s.equals("pending") && c.from == t.id));
        m.put("is_friend_out", "" + (s.equals("pending") && c.from == f.id));
        m.put("is_block", "" + s.equals("block"));
        return m;
    }

    static Map<String, Object> rec(Rec c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("f_id", c.id); m.put("f_j_id", users.get(c.from).jid); m.put("t_j_id", users.get(c.to).jid); m.put("state", c.state);
        return m;
    }

    static Map<String, Object> user(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id); m.put("name", u.name); m.put("email", u.email); m.put("avatar", u.avatar);
        m.put("jid", u.jid); m.put("user_status", u.status); m.put("last_seen", Long.toString(u.lastSeen));
        return m;
    }

    static User byJid(String jid) {
        if (jid != null) for (User u : users.values()) if (u.jid.equals(jid.trim())) return u;
        throw new Fail("USER_NOT_FOUND");
    }

    static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new Fail("MISSING_" + k.toUpperCase(Locale.ROOT));
        return v;
    }

    static void avatarFile(HttpExchange x, String name) throws IOException {
        byte[] b;
        synchronized (Backend.class) { b = files.get(name); }
        if (b == null && name.matches("default-\\d+\\.png")) b = circle(Integer.parseInt(name.replaceAll("\\D", "")));
        System.out.println(x.getRequestMethod() + " /hellowv1/avatar/" + name + " -> " + (b == null ? 404 : 200));
        if (b == null) { send(x, 404, "application/json", "{\"status\":\"fail\",\"data\":\"NOT_FOUND\"}".getBytes(U)); return; }
        boolean jpg = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        send(x, 200, jpg ? "image/jpeg" : "image/png", b);
    }

    /** Placeholder avatar: one solid circle, colour picked from the user id. */
    static byte[] circle(int id) throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((id * 0.618034f) % 1f, 0.55f, 0.85f));
        g.fillOval(4, 4, 120, 120);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // ---- request parameters: query string, urlencoded body, multipart/form-data ----

    static void parseParams(HttpExchange x, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        urlencoded(x.getRequestURI().getRawQuery(), p);
        byte[] body = x.getRequestBody().readAllBytes();
        String ct = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) multipart(body, ct, p, files);
        else if (body.length > 0) urlencoded(new String(body, L), p);
    }

    static void urlencoded(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, U), URLDecoder.decode(v, U));
        }
    }

    static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> files) {
        String b = null;
        for (String part : ct.split(";")) if (part.trim().startsWith("boundary=")) b = part.trim().substring(9).replace("\"", "");
        if (b == null) throw new Fail("NO_BOUNDARY");
        String s = new String(body, L), delim = "--" + b;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next).replaceFirst("^\r\n", "");
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String head = part.substring(0, h), val = part.substring(h + 4);
                String name = attr(head, "name"), fn = attr(head, "filename");
                if (name != null) {
                    if (fn != null) files.put(name, val.getBytes(L));
                    else p.put(name, new String(val.getBytes(L), U));
                }
            }
            pos = next + 2;
        }
    }

    static String attr(String head, String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- tiny JSON writer ----

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : m.entrySet()) j.add(json(e.getKey().toString()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : c) j.add(json(e));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
