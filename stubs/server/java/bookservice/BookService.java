// Stand-in for the book service at api.reader.example, used by runs and tests on this machine.
// One plain Java 17 program on the JDK's built-in HttpServer, plain HTTP on 127.0.0.1, JSON via
// org.json (from Android's android-all jar). It does the real work on data kept in memory: accounts,
// sessions checked by their HMAC, feeds, positions, annotations, notifications, archive, orders,
// discount codes, samples, metadata, recommendations, search, dictionary, events, help, files.
// Data is seeded at start (Seed.java); files are generated at start (Generated.java).
//   Run:        java -cp <classes>:<android-all jar> bookservice.BookService [port]   (default 8089, 0 = any free port)
//   In-process: BookService s = BookService.start(0); ... "http://127.0.0.1:" + s.getPort() ...; s.stop();
package bookservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookService {
    static { System.setProperty("java.awt.headless", "true"); }

    static final String VENDOR_ID = "ARK-EBOK";

    static final class Book {
        String id, isbn, title, sub, reader, literatureType, publisher, issued, productText;
        String[] authors, genres;
        String[][] chapters;   // e-books: {title, paragraph...} per chapter
        boolean audio, hasExcerpt;
        int price, rgb;
        double rating;
    }

    static final class User {
        final String email, password, arkId;
        String firstName = "", lastName = "", address = "", postnummer = "", phone = "";
        final Map<String, String> owned = new LinkedHashMap<>();        // book id -> origin (incl. archived)
        final Set<String> archived = new LinkedHashSet<>();
        final Map<String, JSONObject> positions = new LinkedHashMap<>(); // book id -> last_read record
        final Map<String, Map<String, JSONObject>> annotations = new HashMap<>(); // book id -> uid -> entry
        final List<JSONObject> notifications = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        boolean dropboxLinked;
        int passwordResets;
        User(String email, String password, String arkId) { this.email = email; this.password = password; this.arkId = arkId; }
    }

    static final class Session {
        final User user; final String key, secret; final Set<Long> usedReqnos = new HashSet<>();
        Session(User user, String key, String secret) { this.user = user; this.key = key; this.secret = secret; }
    }

    static final class Order {
        final String id, isbn; final User user; boolean used;
        Order(String id, User user, String isbn) { this.id = id; this.user = user; this.isbn = isbn; }
    }

    static final class Reply {
        final int code; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    /** Ends a request early with the given reply. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;
        Fail(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    // ---------------------------------------------------------------- state
    final String base;
    final Map<String, Book> books = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();            // lower-case e-mail -> user
    final Map<String, String> discountCodes = new LinkedHashMap<>();  // code -> book id
    final Set<String> usedCodes = new HashSet<>();
    final Map<String, List<String[]>> addresses = new HashMap<>();    // postnummer -> {poststed, gatenavn, husnummer, oppgang}
    final Map<String, String> dictionary = new HashMap<>();           // "lang:word" -> entry text
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Generated.Blob> files = new HashMap<>();
    private final Set<String> anonymousPushTokens = new LinkedHashSet<>();
    private final List<JSONObject> upgradeNotices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] serverSecret = new byte[20];
    private int nextArkId = 100001, nextOrder = 1;
    private final HttpServer server;
    private final ExecutorService pool;

    private BookService(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        random.nextBytes(serverSecret);
        Seed.populate(this);
        Generated.build(this, files);
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a fresh, freshly seeded service on 127.0.0.1:port (0 = any free port). */
    public static BookService start(int port) throws IOException {
        try {
            return new BookService(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not start the book service stand-in", e);
        }
    }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public int getPort() { return server.getAddress().getPort(); }

    /** What the user with this e-mail address has sent to event/ (reading, click and exposure updates), oldest first. */
    public synchronized List<JSONObject> eventsOf(String email) {
        return new ArrayList<>(users.get(email.toLowerCase(Locale.ROOT)).events);
    }

    /** The annotations the user with this e-mail address keeps for the book; a deleted one without "annotation". */
    public synchronized List<JSONObject> annotationsOf(String email, String bookId) {
        return new ArrayList<>(users.get(email.toLowerCase(Locale.ROOT)).annotations.getOrDefault(bookId, new HashMap<>()).values());
    }

    public static void main(String[] args) throws Exception {
        BookService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Book service stand-in on " + s.base + "  (ola@example.com/hemmelig1, kari@example.com/passord2)");
    }

    User addUser(String email, String password, String first, String last) {
        User u = new User(email, password, String.valueOf(nextArkId++));
        u.firstName = first; u.lastName = last;
        users.put(email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    // ---------------------------------------------------------------- HTTP plumbing
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT), raw = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> p = new ArrayList<>();
            for (String seg : raw.substring(1).split("/", -1)) {
                try { p.add(URLDecoder.decode(seg, StandardCharsets.UTF_8)); } catch (IllegalArgumentException e) { p.add(seg); }
            }
            synchronized (this) { r = route(ex, method, p, body); }
        } catch (Fail f) {
            r = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "application/json; charset=utf-8", "{\"status\":\"ERROR\",\"reason\":\"Internal error\"}");
        }
        System.err.println("[bookservice] " + method + " " + raw + " -> " + r.code);
        try {
            r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body.length));
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
                ex.getResponseBody().write(r.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String m, List<String> p, String body) throws Exception {
        String first = p.get(0);
        if (first.equals("files")) return file(m, String.join("/", p.subList(1, p.size())));
        if (p.size() > 3 && p.get(1).equals("2012") && p.get(2).equals("04")) {
            if (first.equals("secure")) return secure(ex, m, p.subList(3, p.size()), body);
            if (first.equals("api")) return api(ex, m, p.subList(3, p.size()), body);
        }
        if (first.equals("awh") && p.size() > 1) return awh(ex, m, p.subList(1, p.size()));
        if (first.equals("dropbox") && p.size() == 2) {
            need(m, "DELETE");
            Session s = auth(ex);
            if (!s.user.arkId.equals(p.get(1))) return json(403, err("Customer number does not match the session"));
            s.user.dropboxLinked = false;
            return json(ok());
        }
        if (first.equals("dropbox") && p.size() == 3 && p.get(1).equals("connect")) {
            need(m, "GET", "HEAD");
            User u = byArkId(p.get(2));
            if (u == null) return html(404, "Dropbox", "Ukjent kundenummer.");
            if (m.equals("GET")) u.dropboxLinked = true;
            return html(200, "Dropbox", "Dropbox er nå koblet til kundenummer " + esc(u.arkId) + ".");
        }
        return notFound();
    }

    // ---------------------------------------------------------------- /secure/2012/04/... (no session)
    private Reply secure(HttpExchange ex, String m, List<String> p, String body) throws Exception {
        switch (p.get(0)) {
            case "login": {
                need(m, "GET");
                String h = ex.getRequestHeaders().getFirst("Authorization"), plain = null;
                if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
                    try { plain = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8); }
                    catch (IllegalArgumentException e) { plain = null; }
                }
                int colon = plain == null ? -1 : plain.indexOf(':');
                User u = colon < 0 ? null : users.get(plain.substring(0, colon).trim().toLowerCase(Locale.ROOT));
                if (u == null || !u.password.equals(plain.substring(colon + 1)))
                    return json(err("Wrong user name or password"));
                Session s = new Session(u, hex(16), hex(20));
                sessions.put(s.key, s);
                return json(ok().put("session-key", s.key).put("session-secret", s.secret));
            }
            case "reset_password": {
                need(m, "POST");
                User u = p.size() == 2 ? users.get(p.get(1).trim().toLowerCase(Locale.ROOT)) : null;
                if (u == null) return json(err("User does not exist"));
                u.passwordResets++;   // no mail leaves this machine; the request is only recorded
                return json(ok());
            }
            case "register": need(m, "POST"); return json(register(parse(body)));
            case "address_candidates": need(m, "POST"); return json(addressCandidates(parse(body)));
            case "notification_client": {
                need(m, "POST");
                JSONObject in = parse(body);
                String token = in.optString("token").trim(), secret = "android/" + token;
                if (token.isEmpty()) return json(err("Missing token"));
                if (!MessageDigest.isEqual(hmacHex(secret.getBytes(StandardCharsets.UTF_8), secret).getBytes(StandardCharsets.UTF_8),
                        in.optString("hmac").toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)))
                    return json(err("Invalid hmac"));
                anonymousPushTokens.add(token);
                return json(ok());
            }
            default: return notFound();
        }
    }

    /** Accepts the new-user form generously: several spellings of each field. */
    private JSONObject register(JSONObject in) throws Exception {
        String email = pick(in, "email", "e-mail", "epost", "e-post", "username", "brukernavn", "user", "login");
        String password = pick(in, "password", "passord", "pwd");
        if (email.isEmpty()) return err("Missing e-mail address");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("Invalid e-mail address");
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) return err("User already exists");
        if (password.length() < 6) return err("Password must be at least 6 characters");
        String first = pick(in, "firstName", "first_name", "firstname", "first name", "fornavn", "givenName", "given_name");
        String last = pick(in, "lastName", "last_name", "lastname", "last name", "etternavn", "surName", "surname");
        String name = pick(in, "name", "navn", "fullName", "full_name", "fullname");
        if (first.isEmpty() && last.isEmpty() && !name.isEmpty()) { String[] n = splitName(name); first = n[0]; last = n[1]; }
        User u = addUser(email, password, first, last);
        Object a = in.opt("address");
        if (a instanceof JSONObject) {   // the object SelectAddressListActivity hands back
            JSONObject o = (JSONObject) a;
            u.address = (o.optString("gatenavn") + " " + o.optString("husnummer") + " " + o.optString("oppgang")).trim();
            u.postnummer = o.optString("postnummer");
        } else {
            u.address = pick(in, "address", "adresse", "street", "gateadresse", "gatenavn");
            String no = pick(in, "husnummer", "houseNumber"), block = pick(in, "oppgang");
            u.address = (u.address + " " + no + " " + block).trim();
        }
        if (u.postnummer.isEmpty()) u.postnummer = pick(in, "postnummer", "postnr", "zip", "zipCode", "zipcode", "postalCode", "postal_code", "postcode");
        u.phone = pick(in, "phone", "telefon", "mobil", "mobile", "tlf", "phoneNumber");
        Seed.welcome(this, u, u.arkId + "01", 0);
        return ok().put("email", u.email).put("ARKID", u.arkId);
    }

    private JSONObject addressCandidates(JSONObject in) throws Exception {
        String name = in.optString("name").trim(), zip = in.optString("postnummer").trim();
        if (name.isEmpty()) return err("Missing name");
        if (!zip.matches("\\d{4}")) return err("Invalid postnummer");
        String[] n = splitName(name);
        JSONArray out = new JSONArray();
        for (String[] row : addresses.getOrDefault(zip, List.of())) {
            JSONObject a = new JSONObject().put("givenName", n[0]).put("surName", n[1]).put("gatenavn", row[1])
                    .put("husnummer", row[2]).put("postnummer", zip).put("poststed", row[0]);
            if (!row[3].isEmpty()) a.put("oppgang", row[3]);
            a.put("address", (row[1] + " " + row[2] + " " + row[3]).trim() + ", " + zip + " " + row[0]);
            out.put(a);
        }
        return ok().put("addresses", out);
    }

    // ---------------------------------------------------------------- /api/2012/04/... (session)
    private Reply api(HttpExchange ex, String m, List<String> p, String body) throws Exception {
        String what = p.get(0);
        int n = p.size();
        if (what.equals("samples") && n == 2) return sample(ex, m, p.get(1));
        if (what.equals("dropbox") && n == 1) {
            need(m, "GET", "HEAD");
            Session s;
            try { s = auth(ex); } catch (Fail f) { return html(401, "Dropbox", "Du må være logget inn."); }
            Reply r = new Reply(302, "text/plain; charset=utf-8", "");
            r.headers.put("Location", base + "/dropbox/connect/" + s.user.arkId);
            return r;
        }
        Session s = auth(ex);
        User u = s.user;
        switch (what + "/" + n) {
            case "device_activation_token/1":
                need(m, "GET");
                return json(ok().put("vendor-id", VENDOR_ID).put("token", hmacHex(serverSecret, u.arkId + "/" + s.key)));
            case "logout/1":
                need(m, "GET");
                sessions.remove(s.key);
                return json(ok());
            case "last_read/1":
                need(m, "GET");
                return json(ok().put("bookmarks", new JSONArray(u.positions.values())));
            case "last_read/2": {
                String bookId = p.get(1);
                if (m.equals("GET")) {
                    JSONObject pos = u.positions.get(bookId);
                    if (pos == null) return json(err("No position stored for this book"));
                    JSONObject r = ok();
                    for (java.util.Iterator<String> k = pos.keys(); k.hasNext(); ) { String key = k.next(); r.put(key, pos.get(key)); }
                    return json(r);
                }
                need(m, "PUT");
                JSONObject in = parse(body);
                if (!in.has("mark")) return json(err("Missing mark"));
                JSONObject pos = new JSONObject().put("book", bookId).put("mark", in.getString("mark"))
                        .put("progress", in.optInt("progress", -1)).put("updated", in.optLong("updated", in.optLong("time", System.currentTimeMillis())))
                        .put("pagecount", in.optInt("pagecount", -1)).put("current_page", in.optDouble("current_page", -1));
                JSONObject old = u.positions.get(bookId);
                if (old == null || old.getLong("updated") <= pos.getLong("updated")) u.positions.put(bookId, pos);
                if (in.optJSONArray("event") != null)
                    u.events.add(new JSONObject().put("isbn", in.optString("isbn")).put("event", in.getJSONArray("event")).put("time", pos.getLong("updated")));
                return json(ok());
            }
            case "dictionary/3": {
                need(m, "GET");
                String entry = dictionary.get(language(p.get(1)) + ":" + p.get(2).trim().toLowerCase(Locale.ROOT));
                return entry == null ? json(err("no entry")) : new Reply(200, "text/plain; charset=utf-8", entry);
            }
            case "annotations/2": return annotations(m, u, p.get(1), body);
            case "notification/1":
                need(m, "GET");
                return json(ok().put("notifications", new JSONArray(u.notifications)));
            case "notification/2": {
                need(m, "GET");
                for (JSONObject x : u.notifications)
                    if (x.getString("id").equals(p.get(1))) {
                        JSONObject r = ok();
                        for (java.util.Iterator<String> k = x.keys(); k.hasNext(); ) { String key = k.next(); r.put(key.equals("html") ? "content" : key, x.get(key)); }
                        return json(r);
                    }
                return json(err("No such notification"));
            }
            case "notification_client/1": {
                need(m, "PUT");
                String token = parse(body).optString("token").trim();
                if (token.isEmpty()) return json(err("Missing token"));
                u.pushTokens.add(token);
                return json(ok());
            }
            case "discount/1": case "discount/2": {
                need(m, "PUT");
                String code = (n == 2 ? p.get(1) : parse(body).optString("code")).trim().toUpperCase(Locale.ROOT);
                if (code.isEmpty()) return json(err("DISCOUNTCODE_NULL"));
                String bookId = discountCodes.get(code);
                if (bookId == null) return json(err("DISCOUNTCODE_DO_NOT_EXIST"));
                if (usedCodes.contains(code)) return json(err("DISCOUNTCODE_ALREADY_USED"));
                if (!books.containsKey(bookId)) return json(err("DISCOUNTCODE_DATABASE_INCONSISTENCY"));
                usedCodes.add(code);
                give(u, bookId, "discount");
                return json(ok().put("book", entry(books.get(bookId), u)));
            }
            case "additionalsales/1": {
                need(m, "GET");
                JSONArray products = new JSONArray();
                for (Book b : books.values())
                    if (!u.owned.containsKey(b.id) && products.length() < 3)
                        products.put(new JSONObject().put("title", b.title)
                                .put("description", (b.audio ? "Lydbok" : "E-bok") + " av " + String.join(", ", b.authors))
                                .put("price", (b.price * 8 / 10) + ",-"));
                return json(ok().put("title", "Ukens Arkvenn-tilbud: 20 % rabatt").put("products", products));
            }
            case "booksarchive/1": {
                need(m, "GET");
                JSONArray list = new JSONArray();
                for (String id : u.archived) {
                    Book b = books.get(id);
                    list.put(new JSONObject().put("title", b.title).put("author", String.join(", ", b.authors))
                            .put("uid", b.id).put("format", b.audio ? "audio/m3u" : "application/epub+zip"));
                }
                return json(ok().put("archivedBooks", list));
            }
            case "booksarchive/2": {
                need(m, "POST", "DELETE");
                String id = p.get(1);
                if (m.equals("POST")) {
                    if (!u.owned.containsKey(id) || u.archived.contains(id)) return json(404, err("Book is not in your library"));
                    u.archived.add(id);
                } else if (!u.archived.remove(id)) {
                    return json(404, err("Book is not in your archive"));
                }
                return json(ok());
            }
            case "productsearch/2": case "productsearch/3": {
                need(m, "PUT");
                String type = p.get(1), query = n == 3 ? p.get(2).trim().toLowerCase(Locale.ROOT) : "";
                if (!type.equals("all") && !type.equals("ebook") && !type.equals("audiobook")) return json(err("Unknown search type"));
                if (query.isEmpty()) return json(err("Empty search"));
                JSONArray out = new JSONArray();
                for (Book b : books.values()) {
                    if (type.equals("ebook") && b.audio || type.equals("audiobook") && !b.audio) continue;
                    String hay = (b.title + " " + b.sub + " " + String.join(" ", b.authors) + " " + b.reader + " " + b.isbn).toLowerCase(Locale.ROOT);
                    boolean all = true;
                    for (String term : query.split("\\s+")) all &= hay.contains(term);
                    if (all) out.put(entry(b, u));
                }
                return json(ok().put("products", out));
            }
            case "userfeed/1": case "userfeed/2": {
                need(m, "GET");
                String part = n == 2 ? p.get(1) : "";
                JSONObject feed = new JSONObject().put("ARKID", u.arkId);
                if (part.isEmpty() || part.equals("opds")) feed.put("opds", opds(u));
                if (part.isEmpty() || part.equals("recommendations")) feed.put("recommendations", recommendations(u));
                if (!part.isEmpty() && !part.equals("opds") && !part.equals("recommendations") && !part.equals("banner"))
                    return json(err("Unknown feed part: " + part));
                return json(feed);
            }
            case "recommendation/3": {
                need(m, "GET");
                Book b = find(p.get(2));
                if (!p.get(1).equals("othersReading") || b == null) return json(new JSONObject().put("status", "ERROR").put("msg", "Unknown product"));
                JSONArray out = new JSONArray();
                for (Book r : othersReading(b, u)) out.put(entry(r, u));
                return json(ok().put("products", out));
            }
            case "event/1": {
                need(m, "PUT");
                JSONArray updates = parse(body).optJSONArray("updates");
                if (updates == null || updates.length() == 0) return json(err("No updates"));
                for (int i = 0; i < updates.length(); i++) u.events.add(updates.getJSONObject(i));
                return json(ok());
            }
            case "event/2": {
                need(m, "PUT");
                JSONObject in = parse(body);
                if (!p.get(1).matches("\\d{13}")) return json(err("Invalid ISBN"));
                JSONArray tags = in.optJSONArray("event");
                if (tags == null || tags.length() == 0) return json(err("No events"));
                u.events.add(new JSONObject().put("isbn", p.get(1)).put("event", tags).put("time", in.optLong("time")).put("client", in.optString("client")));
                return json(ok());
            }
            default: return notFound();
        }
    }

    private Reply annotations(String m, User u, String bookId, String body) throws Exception {
        Map<String, JSONObject> forBook = u.annotations.computeIfAbsent(bookId, k -> new LinkedHashMap<>());
        if (m.equals("GET")) return json(ok().put("annotations", new JSONArray(forBook.values())));
        need(m, "PUT");
        JSONObject in = parse(body);
        String uid = in.optString("uid"), type = in.optString("type");
        if (uid.isEmpty()) return json(err("Missing uid"));
        if (!type.equals("bookmark") && !type.equals("highlight")) return json(err("Unknown annotation type"));
        JSONObject stored = new JSONObject().put("book", bookId).put("uid", uid).put("user", u.arkId).put("type", type);
        if (in.has("annotation")) {   // upload; without "annotation" it is a delete, kept as a tombstone
            try {
                JSONObject inner = new JSONObject(new String(Base64.getMimeDecoder().decode(in.getString("annotation")), StandardCharsets.UTF_8));
                if (!inner.has("startLocation") || !inner.has("dateModified")) return json(err("Annotation lacks startLocation or dateModified"));
            } catch (IllegalArgumentException | JSONException e) {
                return json(err("Annotation is not base64-encoded JSON"));
            }
            stored.put("annotation", in.getString("annotation"));
        }
        forBook.remove(uid);
        forBook.put(uid, stored);
        return json(ok());
    }

    private Reply sample(HttpExchange ex, String m, String name) throws Exception {
        need(m, "GET");
        try { auth(ex); } catch (Fail f) { return new Reply(401, "text/plain; charset=utf-8", "Session does not exist"); }
        Book b = name.endsWith(".nacsm") ? find(name.substring(0, name.length() - 6)) : null;
        if (b == null) return new Reply(404, "text/plain; charset=utf-8", "Unknown book");
        if (!b.hasExcerpt) return new Reply(404, "text/plain; charset=utf-8", "No sample for this book");
        Reply r = new Reply(200, Generated.NACSM, Generated.nacsm(base, b, true));
        r.headers.put("Content-Disposition", "attachment; filename=\"" + b.id + ".nacsm\"");
        return r;
    }

    // ---------------------------------------------------------------- /awh/...
    private Reply awh(HttpExchange ex, String m, List<String> p) throws Exception {
        String what = p.get(0);
        int n = p.size();
        if (what.equals("help")) {
            need(m, "GET");
            if (n == 1) return new Reply(200, "text/xml; charset=utf-8", Generated.helpManifest(base));
            if (n == 2 && p.get(1).equals("konto")) return new Reply(200, "text/xml; charset=utf-8", Generated.helpSubManifest(base));
            String page = n == 2 && p.get(1).endsWith(".html") ? Generated.helpPage(p.get(1).substring(0, p.get(1).length() - 5)) : null;
            return page == null ? html(404, "Hjelp", "Fant ikke siden.") : new Reply(200, "text/html; charset=utf-8", page);
        }
        if (what.equals("2021") && n == 5 && p.get(1).equals("notice") && p.get(2).equals("androidclientupgraded")) {
            need(m, "GET");
            Session s = null;
            if (ex.getRequestHeaders().getFirst("Authorization") != null) try { s = auth(ex); } catch (Fail ignored) { }
            upgradeNotices.add(new JSONObject().put("from", p.get(3)).put("to", p.get(4)).put("user", s == null ? "" : s.user.arkId));
            return json(ok());
        }
        Session s = auth(ex);
        User u = s.user;
        if (what.equals("gplay") && n >= 2 && p.get(1).startsWith("lickey")) {
            need(m, "GET");
            return json(err("Licence keys are not handed out"));
        }
        if (what.equals("productmetadata") && n == 2) {
            need(m, "GET");
            Book b = find(p.get(1));
            if (b == null) return json(new JSONObject().put("status", "error").put("msg", "Unknown ISBN"));
            return json(new JSONObject().put("status", "ok").put("product", entry(b, u)));
        }
        if (what.equals("ocp") && n == 3 && p.get(1).equals("reserveorderid")) {
            need(m, "GET");
            Book b = find(p.get(2));
            if (b == null) return json(err("Unknown ISBN"));
            if (u.owned.containsKey(b.id)) return json(err("You already own this book"));
            Order o = new Order("AO" + (10000 + nextOrder++) + "-" + hex(3), u, b.isbn);
            orders.put(o.id, o);
            return json(ok().put("orderId", o.id));
        }
        if (what.equals("ocp") && n == 5 && p.get(1).equals("order")) {
            need(m, "GET");
            Order o = orders.get(p.get(2));
            Book b = find(p.get(3));
            if (o == null || o.user != u) return json(msg("Unknown order id"));
            if (o.used) return json(msg("Order id already used"));
            if (b == null || !b.isbn.equals(o.isbn)) return json(msg("ISBN does not match the order"));
            if (p.get(4).isEmpty() || p.get(4).equals("na")) return json(msg("No payment registered for this order"));
            o.used = true;
            give(u, b.id, "purchase");
            return json(ok());
        }
        return notFound();
    }

    // ---------------------------------------------------------------- /files/... (no auth: the app sends none here)
    private Reply file(String m, String name) throws Exception {
        need(m, "GET", "HEAD");
        if (name.endsWith(".nacsm")) {
            String id = name.substring(0, name.length() - 6);
            boolean sample = id.endsWith("-sample");
            Book b = books.get(sample ? id.substring(0, id.length() - 7) : id);
            if (b != null && (!sample || b.hasExcerpt)) return new Reply(200, Generated.NACSM, Generated.nacsm(base, b, sample));
        }
        Generated.Blob blob = files.get(name);
        if (blob == null) return new Reply(404, "text/plain; charset=utf-8", "No such file");
        return new Reply(200, blob.type(), blob.data());
    }

    // ---------------------------------------------------------------- feed, entries, recommendations
    JSONObject entry(Book b, User u) throws JSONException {
        JSONObject e = new JSONObject().put("id", b.id).put("title", b.title).put("title_sub", b.sub)
                .put("author", new JSONArray(Arrays.asList(b.authors))).put("isbn", b.isbn).put("list_price", b.price)
                .put("binding_id", b.audio ? "LB" : "EB").put("active", true)
                .put("pricetier_product_id", "tier_" + b.price).put("pricetier_price", b.price)
                .put("literature_type", new JSONArray(List.of(b.literatureType))).put("language_id", new JSONArray(List.of("nob")))
                .put("genre", new JSONArray(Arrays.asList(b.genres))).put("main_catalog_area", new JSONArray(List.of(b.audio ? "Lydbøker" : "E-bøker")))
                .put("downloadContentType", b.audio ? Generated.M3U : Generated.EPUB)
                .put("average_rating", b.rating).put("product_text", b.productText)
                .put("publisher", b.publisher).put("dc_publisher", b.publisher).put("issued", b.issued)
                .put("isExcerpt", false).put("hasExcerpt", b.hasExcerpt)
                .put("thumbnailUrl", base + "/files/thumbs/" + b.id + ".png");
        // Keyed as the app's details table reads them (one key per entry); the app shows the labels.
        JSONArray meta = new JSONArray()
                .put(new JSONObject().put("publisher", b.publisher)).put(new JSONObject().put("published_year", b.issued.substring(0, 4)))
                .put(new JSONObject().put("isbn", b.isbn)).put(new JSONObject().put("language", "Norsk bokmål"))
                .put(new JSONObject().put("genre", new JSONArray(Arrays.asList(b.genres))));
        if (b.audio) meta.put(new JSONObject().put("play_time", Generated.FULL_SEGMENTS * Generated.FRAMES_PER_SEGMENT * 24 / 60000 + " min"));
        e.put("metadata", meta);
        if (u != null && u.owned.containsKey(b.id)) {   // download data only for the owner
            e.put("origin", u.owned.get(b.id));
            e.put("downloadUrl", base + "/files/" + b.id + (b.audio ? ".m3u8" : ".epub"));
            e.put("fulfillmentUrl", b.audio ? base + "/files/" + b.id + ".nacsm" : "");
            e.put("fulfillmentContentType", b.audio ? Generated.NACSM : "");
            JSONObject pos = u.positions.get(b.id);
            if (pos != null) e.put("read_percentage", Math.max(0, pos.optInt("progress"))).put("location_last_read", pos.optString("mark"));
        }
        return e;
    }

    private JSONArray opds(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (String id : u.owned.keySet()) if (!u.archived.contains(id)) a.put(entry(books.get(id), u));
        return a;
    }

    /** One top-level entry (SuperRecyclerView takes at most two) holding the shelves. */
    private JSONArray recommendations(User u) throws JSONException {
        JSONArray sections = new JSONArray();
        Book src = null;
        long newest = Long.MIN_VALUE;
        for (String id : u.owned.keySet()) {
            JSONObject pos = u.positions.get(id);
            long t = pos == null ? Long.MIN_VALUE + 1 : pos.getLong("updated");
            if (t > newest) { newest = t; src = books.get(id); }
        }
        if (src != null) section(sections, "Because you read", src.title, othersReading(src, u), u);
        List<Book> notOwned = new ArrayList<>();
        for (Book b : books.values()) if (!u.owned.containsKey(b.id)) notOwned.add(b);
        section(sections, "recommended books for you", "", notOwned, u);
        if (src != null) {
            String genre = src.genres[0];
            List<Book> inGenre = new ArrayList<>();
            for (Book b : notOwned) if (Arrays.asList(b.genres).contains(genre)) inGenre.add(b);
            section(sections, "recommended for you in", genre, inGenre, u);
        }
        return new JSONArray().put(new JSONObject().put("recommendations", sections));
    }

    private void section(JSONArray sections, String title, String sourceTitle, List<Book> list, User u) throws JSONException {
        if (list.isEmpty()) return;
        JSONArray rec = new JSONArray();
        for (Book b : list) rec.put(entry(b, u));
        sections.put(new JSONObject().put("title", title).put("sourceTitle", sourceTitle).put("recommended", rec));
    }

    /** Books owned by other readers of b that u does not own; topped up with unowned books of the same kind. */
    private List<Book> othersReading(Book b, User u) {
        Set<Book> out = new LinkedHashSet<>();
        for (User other : users.values())
            if (other != u && other.owned.containsKey(b.id))
                for (String id : other.owned.keySet()) if (!id.equals(b.id) && !u.owned.containsKey(id)) out.add(books.get(id));
        for (Book x : books.values())
            if (out.size() < 3 && x != b && x.audio == b.audio && !u.owned.containsKey(x.id)) out.add(x);
        return new ArrayList<>(out).subList(0, Math.min(6, out.size()));
    }

    private void give(User u, String bookId, String origin) {
        u.owned.putIfAbsent(bookId, origin);
        u.archived.remove(bookId);
    }

    private Book find(String idOrIsbn) {
        String key = idOrIsbn.replace("-", "");
        if (books.containsKey(idOrIsbn)) return books.get(idOrIsbn);
        for (Book b : books.values()) if (b.isbn.equals(key)) return b;
        return null;
    }

    private User byArkId(String arkId) {
        for (User u : users.values()) if (u.arkId.equals(arkId)) return u;
        return null;
    }

    // ---------------------------------------------------------------- session auth
    /**
     * Checks "Authorization: key=<k>, reqno=<n>, hmac=<hex>", hmac = hex(HMAC-SHA1(secret, "<key>k</key><reqno>n</reqno>")).
     * Unknown key or wrong hmac: "Session does not exist" (the app then drops its session). A reqno used
     * before is refused with a different reason, so the app keeps its session. Numbers may arrive out of
     * order: the app sends calls from several threads at once.
     */
    private Session auth(HttpExchange ex) throws Fail {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> kv = new HashMap<>();
        if (h != null) for (String part : h.split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) kv.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        Session s = sessions.get(kv.getOrDefault("key", ""));
        if (s == null) throw new Fail(json(err("Session does not exist")));
        long n;
        try { n = Long.parseLong(kv.getOrDefault("reqno", "")); } catch (NumberFormatException e) { throw new Fail(json(err("Session does not exist (no request number)"))); }
        String want = hmacHex(s.secret.getBytes(StandardCharsets.UTF_8), "<key>" + s.key + "</key><reqno>" + n + "</reqno>");
        if (!MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8), kv.getOrDefault("hmac", "").getBytes(StandardCharsets.UTF_8)))
            throw new Fail(json(err("Session does not exist (bad signature)")));
        synchronized (s) {
            if (!s.usedReqnos.add(n)) throw new Fail(json(err("Request number already used")));
        }
        return s;
    }

    static String hmacHex(byte[] key, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return toHex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return toHex(b); }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    // ---------------------------------------------------------------- small helpers
    private static JSONObject ok() { return status("OK", null, null); }

    private static JSONObject err(String reason) { return status("ERROR", "reason", reason); }

    private static JSONObject msg(String msg) { return status("ERROR", "msg", msg); }

    private static JSONObject status(String status, String key, String text) {
        try {
            JSONObject o = new JSONObject().put("status", status);
            return key == null ? o : o.put(key, text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(JSONObject o) { return json(200, o); }

    private static Reply json(int code, JSONObject o) { return new Reply(code, "application/json; charset=utf-8", o.toString()); }

    private static Reply html(int code, String title, String text) {
        return new Reply(code, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html lang=\"nb\"><head><meta charset=\"UTF-8\"><title>"
                + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n<p>" + text + "</p></body></html>\n");
    }

    private static Reply notFound() { return json(404, err("No such endpoint")); }

    private static void need(String method, String... allowed) throws Fail {
        for (String a : allowed) if (a.equals(method)) return;
        throw new Fail(json(405, err("Method " + method + " not allowed here")));
    }

    private static JSONObject parse(String body) throws Fail {
        if (body.isBlank()) return new JSONObject();
        try { return new JSONObject(body); } catch (JSONException e) { throw new Fail(json(err("Request body is not a JSON object"))); }
    }

    private static String pick(JSONObject in, String... keys) {
        for (String k : keys) {
            Object v = in.opt(k);
            if (v != null && !(v instanceof JSONObject) && !String.valueOf(v).isBlank()) return String.valueOf(v).trim();
        }
        return "";
    }

    private static String[] splitName(String name) {
        String t = name.trim();
        int sp = t.lastIndexOf(' ');
        return sp < 0 ? new String[]{t, ""} : new String[]{t.substring(0, sp).trim(), t.substring(sp + 1)};
    }

    private static String language(String lang) {
        String l = lang.toLowerCase(Locale.ROOT);
        if (l.startsWith("en")) return "en";
        if (l.startsWith("nb") || l.startsWith("no") || l.startsWith("nn") || l.startsWith("nob")) return "nb";
        return l;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
