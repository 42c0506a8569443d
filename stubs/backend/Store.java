/*
 * The in-memory store of the stand-in backend server (see Backend): accounts, sessions, boats,
 * traces, messages, purchases and what users put on the map, plus the reference data read from
 * data.json.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final long SESSION_MS = 30L * 24 * 3600 * 1000;
    /** Stands for the server's own address in data.json's URLs; Backend puts the caller's in. */
    static final String BASE = "{base}";

    static class User {
        int id, boatType;
        String email, newEmail, salt, hash, fbUid, name = "", boatName, device;
        boolean active;
        byte[] avatar;
        Integer boat;
        Date proExpire, seen;
        Double lat, lon;
        double speed;
        /** Recent positions: longitude, latitude, time in ms. */
        final List<double[]> trail = new ArrayList<>();
        final Set<Integer> maps = new HashSet<>(), favUsers = new HashSet<>(), favPois = new HashSet<>(),
                favEvents = new HashSet<>(), favPromos = new HashSet<>(), muted = new HashSet<>(),
                races = new HashSet<>(), seenNotices = new HashSet<>(), tappedNotices = new HashSet<>();
        /** When the user's favourites in a synced table ("pois", "events") last changed. */
        final Map<String, Long> changed = new HashMap<>();
    }

    static class Boat {
        int id, user, type;
        String name;
    }

    static class Trace {
        int id, user, avgSpeed, maxSpeed, seconds, pausesSeconds, distance, boatType;
        String lid, boatName, desc, version;
        Integer boat, parent, race;
        Date start, end;
        boolean closed;
        final List<Integer> waterObjects = new ArrayList<>();
        final Map<String, Line> lines = new LinkedHashMap<>();
        final Map<Integer, byte[]> photos = new LinkedHashMap<>();
        final List<Integer> crew = new ArrayList<>();
    }

    static class Line {
        String lid;
        Geometry line;
        int type, distance, maxSpeed, seconds;
        Date start, end;
    }

    static class Msg {
        int id, from, to;
        String text;
        Date time;
        boolean read;
    }

    /** A note, report or danger area a user put on the map. */
    static class Place {
        int id, user, radius;
        double lat, lon;
        String text;
        Date added;
        /** Danger area votes: user id, 1 yes or 0 no. */
        final Map<Integer, Integer> votes = new HashMap<>();
    }

    /** An SOS call; its trail holds longitude, latitude, time in ms. */
    static class Call {
        int id, user;
        String lid;
        double lat, lon;
        Date start, end;
        boolean closed;
        final List<double[]> trail = new ArrayList<>();
    }

    static class Notification {
        int id, user, type, idObject;
        String text;
        Date time;
        boolean clicked;
    }

    static class Order {
        int id, user, product;
        String transaction;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Object[]> sessions = new HashMap<>();
    final Map<Integer, Boat> boats = new LinkedHashMap<>();
    final Map<Integer, Trace> traces = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    /** Purchase tokens already turned into PRO time or a map. */
    final Set<String> usedPurchases = new HashSet<>();
    final Map<Integer, Place> notes = new LinkedHashMap<>(), reports = new LinkedHashMap<>(), areas = new LinkedHashMap<>();
    final Map<Integer, Call> calls = new LinkedHashMap<>();
    final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    /** POI ratings: POI id, user id, rate. */
    final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();
    /** Race positions sent with regatta_log: race, latitude, longitude, speed, time in ms. */
    final Map<Integer, List<double[]>> raceLogs = new HashMap<>();
    /** What the app's statistics calls ("s") sent. */
    final List<Map<String, String>> statistics = new ArrayList<>();
    /** Mails the server sent: address, subject, link. */
    final List<String[]> mails = new ArrayList<>();
    /** Paths under images/ that the reference data points at. */
    final Set<String> images = new HashSet<>();
    final JsonObject data;
    /** Areas of the water objects ("wo") by id. */
    final Map<Integer, Geometry> waterAreas = new HashMap<>();
    /** The hour the server started: data.json's "...Hours" fields count from it. */
    final long epoch = Backend.now() / 3600000 * 3600000;
    /** When the reference data was loaded, the first version of every synced table. */
    final long loaded = Backend.now();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Store() {
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            data = Backend.GSON.fromJson(text, JsonObject.class);
            for (JsonObject o : rows("wo").toList()) {
                waterAreas.put(o.get("id").getAsInt(), new WKBReader().read(Base64.getDecoder().decode(o.get("areabase64").getAsString())));
            }
            Matcher m = Pattern.compile(Pattern.quote(BASE) + "(images/[^\"?]+)").matcher(text);
            while (m.find()) {
                images.add(m.group(1));
                // the app adds @1x.png or @2x.png to a weather icon's URL
                images.add(m.group(1) + "@1x.png");
                images.add(m.group(1) + "@2x.png");
            }
            maps().forEach(p -> images.add("images/contours/" + p.get("idMapProduct").getAsInt() + ".jpeg"));
        } catch (Exception e) {
            throw new IllegalStateException("backend/data.json", e);
        }
    }

    Stream<JsonObject> rows(String key) {
        return data.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject);
    }

    /** The map products on sale; "wo" lists their water objects. */
    Stream<JsonObject> maps() {
        return rows("maps");
    }

    /** A time given in data.json as hours from the server's start, or null. */
    Date at(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? new Date(epoch + (long) (row.get(key).getAsDouble() * 3600000)) : null;
    }

    /** A synced table's version: when it or the user's favourites in it last changed. */
    String version(String table, User u) {
        long t = Math.max(loaded, u == null ? 0 : u.changed.getOrDefault(table, 0L));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    String waterObjectName(int id) {
        return rows("wo").filter(o -> o.get("id").getAsInt() == id).map(o -> o.get("name").getAsString()).findFirst().orElse(null);
    }

    /** The water object whose area holds the position, or null. */
    JsonObject waterObjectAt(double lat, double lon) {
        Point p = new GeometryFactory().createPoint(new Coordinate(lon, lat));
        return rows("wo").filter(o -> waterAreas.get(o.get("id").getAsInt()).covers(p)).findFirst().orElse(null);
    }

    int id() {
        return nextId++;
    }

    String secret() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String issue(User u) {
        String token = secret();
        sessions.put(token, new Object[]{u.id, Backend.now() + SESSION_MS});
        return token;
    }

    /** The user of a live session; each use keeps the session for another 30 days. */
    User session(String token) {
        Object[] s = sessions.get(token);
        if (s == null || (long) s[1] < Backend.now() || !users.containsKey((Integer) s[0])) {
            sessions.remove(token);
            return null;
        }
        s[1] = Backend.now() + SESSION_MS;
        User u = users.get((Integer) s[0]);
        u.seen = new Date();
        return u;
    }

    User byEmail(String email) {
        return users.values().stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    User byFacebook(String fbUid) {
        return users.values().stream().filter(u -> fbUid.equals(u.fbUid)).findFirst().orElse(null);
    }

    void setPassword(User u, String password) throws Exception {
        u.salt = secret();
        u.hash = hash(password, u.salt);
    }

    boolean checkPassword(User u, String password) throws Exception {
        return u.hash != null && u.hash.equals(hash(password, u.salt));
    }

    private static String hash(String password, String salt) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    /** Records a mail with a one-time link (activation, password) in the outbox. */
    void mail(String to, String subject) {
        mails.add(new String[]{to, subject, subject + "?key=" + secret()});
    }
}
