/*
 * Calls of the stand-in backend server (see Backend) for accounts, avatars, boats, traces and the
 * logbook, messages and the chat socket, positions and other users, statistics, and PRO and map
 * purchases, which are checked against the billing stand-in's ledger.
 */
package backend;

import static backend.Backend.GSON;
import static backend.Backend.array;
import static backend.Backend.date;
import static backend.Backend.error;
import static backend.Backend.errors;
import static backend.Backend.obj;
import static backend.Backend.ok;

import com.android.billingclient.api.StandInLedger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.Backend.Req;
import backend.Store.Boat;
import backend.Store.Line;
import backend.Store.Msg;
import backend.Store.Trace;
import backend.Store.User;

final class Accounts {
    static final int PAGE = 20;
    static final long ONLINE_MS = 15 * 60 * 1000, TRAIL_MS = 10 * 60 * 1000, PRO_MS = 365L * 24 * 3600 * 1000;
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    static final GeometryFactory GEO = new GeometryFactory();

    static void register(Backend b) {
        Store s = b.store;
        Map<String, Backend.Call> c = b.calls;
        c.put("auth", q -> auth(s, q));
        c.put("register", q -> register(s, q));
        c.put("register_fb", q -> registerFacebook(s, q));
        c.put("logout", q -> {
            s.sessions.remove(q.str("token"));
            return ok();
        });
        c.put("send_password_reset_link", q -> {
            User u = s.byEmail(q.str("email"));
            if (u == null) {
                return errors("email");
            }
            s.mail(u.email, "password");
            return ok();
        });
        c.put("terms", q -> ok("terms", s.data.get("terms")));
        c.put("user_name", q -> {
            String name = q.str("userName");
            if (name.length() < 3 || name.length() > 40) {
                return errors("name");
            }
            q.user.name = name;
            return ok("name", name);
        });
        c.put("account", q -> ok("user", obj("active", q.user.active, "email", q.user.email, "fb", q.user.fbUid != null,
                "passwordSet", q.user.hash != null, "newEmail", q.user.newEmail)));
        c.put("account_update_email", q -> updateEmail(s, q));
        c.put("account_update_password", q -> {
            if (q.user.hash != null && !s.checkPassword(q.user, q.p.getOrDefault("oldPassword", ""))) {
                return errors("oldPassword");
            }
            String password = q.p.getOrDefault("newPassword", "");
            if (password.length() < 5 || !password.equals(q.p.get("newPassword2"))) {
                return errors("newPassword");
            }
            s.setPassword(q.user, password);
            return ok();
        });
        c.put("account_password_activation", q -> {
            if (q.user.email == null) {
                return obj("result", false);
            }
            s.mail(q.user.email, "password");
            return ok();
        });
        c.put("account_facebook", q -> linkFacebook(s, q));
        c.put("account_delete", q -> {
            int id = q.user.id;
            s.users.remove(id);
            s.sessions.values().removeIf(v -> v[0].equals(id));
            s.boats.values().removeIf(x -> x.user == id);
            s.traces.values().removeIf(x -> x.user == id);
            s.messages.removeIf(m -> m.from == id || m.to == id);
            return ok();
        });
        c.put("set_user_image", q -> {
            if (q.num("delete") == 1) {
                q.user.avatar = null;
                return ok();
            }
            byte[] image = decode(q.str("image"));
            if (!Backend.image(image)) {
                return errors("image");
            }
            q.user.avatar = image;
            return ok();
        });
        // no photo: an empty image, which the menu skips (on a JSON-typed 404 loopj's binary handler
        // never releases the connection)
        c.put("get_user_image.jpg", q -> q.user.avatar == null ? new byte[0] : q.user.avatar);
        c.put("user_image.jpg", q -> s.users.containsKey(q.num("id")) ? s.users.get(q.num("id")).avatar : null);
        // crew members are users; a crew row's id is the member's user id
        c.put("history_crew_image.jpg", c.get("user_image.jpg"));

        c.put("user_boat", q -> userBoat(s, q));
        c.put("user_boats", q -> ok("boats", array(boats(s, q.user).map(x -> obj("idUserBoat", x.id, "boatName", x.name, "idBoatType", x.type)).toList())));
        c.put("user_boats_delete", q -> deleteBoat(s, q));

        c.put("trace_data", q -> traceData(s, q));
        c.put("trace_lines", q -> traceLine(s, q));
        c.put("history", q -> {
            List<Trace> list = logbook(s, q.user);
            int from = 0;
            for (int i = 0; i < list.size() && q.num("last") > 0; i++) {
                if (list.get(i).id == q.num("last")) {
                    from = i + 1;
                }
            }
            return ok("traces", array(list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())).stream().map(t -> trace(s, t)).toList()));
        });
        c.put("history_trace", q -> historyTrace(s, q));
        c.put("history_group", q -> {
            List<Trace> group = new ArrayList<>();
            for (Trace t : ids(s, q)) {
                group.add(t);
                group.addAll(children(s, t));
            }
            if (group.size() < 2) {
                return obj("result", false);
            }
            Trace parent = group.stream().max(Comparator.comparing(t -> t.start)).get();
            group.forEach(t -> t.parent = t == parent ? null : parent.id);
            return ok();
        });
        c.put("history_ungroup", q -> {
            for (Trace t : ids(s, q)) {
                children(s, t).forEach(x -> x.parent = null);
                t.parent = null;
            }
            return ok();
        });
        c.put("history_trace_delete", q -> {
            Trace t = mine(s, q.user, q.num("id"));
            if (t == null) {
                return obj("result", false);
            }
            children(s, t).forEach(x -> x.parent = null);
            s.traces.remove(t.id);
            return ok();
        });
        c.put("history_trace_description", q -> {
            Trace t = mine(s, q.user, q.num("id"));
            if (t == null) {
                return obj("result", false);
            }
            t.desc = q.str("desc");
            return ok();
        });
        c.put("history_trace_boat", q -> {
            Trace t = mine(s, q.user, q.num("id"));
            Boat boat = s.boats.get(q.num("bid"));
            if (t == null || boat == null || boat.user != q.user.id) {
                return obj("result", false);
            }
            t.boat = boat.id;
            t.boatName = boat.name;
            t.boatType = boat.type;
            return ok();
        });
        c.put("history_photos_add", q -> {
            Trace t = mine(s, q.user, q.num("tid"));
            byte[] photo = q.files.get("photo");
            if (t == null || !Backend.image(photo)) {
                return obj("result", false);
            }
            t.photos.put(s.id(), photo);
            return ok("photos", photos(q, t));
        });
        c.put("history_photos_delete", q -> {
            Trace t = mine(s, q.user, q.num("tid"));
            return obj("result", t != null && t.photos.remove(q.num(q.has("iid") ? "iid" : "pid")) != null);
        });
        // the crew of a trace: other users, found by name and put on or taken off (set 1 / 0)
        c.put("history_crew_search", q -> {
            Trace t = mine(s, q.user, q.num("id"));
            String search = q.str("search").toLowerCase();
            return t == null ? obj("result", false) : ok("users", array(s.users.values().stream()
                    .filter(u -> u != q.user && !t.crew.contains(u.id) && !search.isEmpty() && u.name != null && u.name.toLowerCase().contains(search))
                    .limit(PAGE).map(u -> crewUser(q.user, u)).toList()));
        });
        c.put("history_crew", q -> {
            Trace t = mine(s, q.user, q.num("id"));
            User u = s.users.get(q.num("uid"));
            if (t == null || u == null || u == q.user) {
                return obj("result", false);
            }
            t.crew.remove(Integer.valueOf(u.id));
            if (q.num("set") == 1) {
                t.crew.add(u.id);
            }
            return ok();
        });
        c.put("history_photo.jpg", q -> {
            Trace t = mine(s, q.user, q.num("tid"));
            return t == null ? null : t.photos.get(q.num("pid"));
        });

        c.put("channels_and_users", q -> channelsAndUsers(b, q));
        c.put("messages", q -> {
            int last = q.num("last");
            List<Msg> list = conversation(s, q.user.id, q.num("id")).filter(m -> last <= 0 || m.id < last).limit(PAGE).toList();
            return ok("messages", messages(s, q.user, list));
        });
        c.put("channel_messages", q -> ok("messages", array(s.rows("channels").filter(ch -> ch.get("idChannel").getAsInt() == q.num("id"))
                .flatMap(ch -> ch.getAsJsonArray("messages").asList().stream()).map(JsonElement::getAsJsonObject)
                .sorted(Comparator.comparing((JsonObject m) -> m.get("hours").getAsDouble()).reversed())
                .map(m -> obj("id", 0, "sid", 0, "uid", 0, "name", m.get("name"), "msg", m.get("msg"), "isPhoto", false, "me", false,
                        "time", date(s.at(m, "hours")))).toList())));
        c.put("unread_messages", q -> ok("unread", obj("users", s.messages.stream()
                .filter(m -> m.to == q.user.id && !m.read && !q.user.muted.contains(m.from)).count())));
        c.put("mute_user", q -> {
            if (q.num("mute") == 1) {
                q.user.muted.add(q.num("id"));
            } else {
                q.user.muted.remove(q.num("id"));
            }
            return ok();
        });

        c.put("location", q -> {
            Double lat = q.dbl("x"), lon = q.dbl("y");
            if (lat == null || lon == null) {
                return obj("result", false);
            }
            User u = q.user;
            long now = Backend.now();
            u.lat = lat;
            u.lon = lon;
            u.speed = q.dbl("speed") == null ? 0 : q.dbl("speed");
            u.trail.add(new double[]{lon, lat, now});
            u.trail.removeIf(p -> p[2] < now - TRAIL_MS);
            return ok();
        });
        c.put("locations", q -> locations(b, q));
        c.put("users", q -> users(b, q));
        c.put("favourite_user", q -> favourite(q, q.user.favUsers, s.users.containsKey(q.num("id"))));
        c.put("stats", q -> stats(s, q));

        c.put("get_maps", q -> maps(s, q.user));
        c.put("purchase_pro_a", q -> {
            JsonObject refused = verify(s, q, isMapProduct(s, q.str("pid")));
            if (refused != null) {
                return refused;
            }
            User u = q.user;
            long from = pro(u) ? u.proExpire.getTime() : Backend.now();
            u.proExpire = new Date(from + PRO_MS);
            return ok("proExpire", date(u.proExpire));
        });
        c.put("purchase_map_a", q -> {
            JsonObject product = s.maps().filter(m -> m.get("androidProductId").getAsString().equals(q.str("pid"))).findFirst().orElse(null);
            JsonObject refused = verify(s, q, product == null);
            if (refused != null) {
                return refused;
            }
            Store.Order o = new Store.Order();
            o.id = s.id();
            o.user = q.user.id;
            o.product = product.get("idMapProduct").getAsInt();
            o.transaction = q.str("oid");
            s.orders.add(o);
            q.user.maps.add(o.product);
            return ok();
        });
    }

    // accounts

    static Object auth(Store s, Req q) throws Exception {
        User u;
        if (q.p.containsKey("fbUid")) {
            u = s.byFacebook(q.str("fbUid"));
            if (u == null) {
                return error(107);
            }
            if (!q.has("fbToken")) {
                return error(106);
            }
        } else {
            u = s.byEmail(q.str("email"));
            if (u == null || !s.checkPassword(u, q.p.getOrDefault("passwd", ""))) {
                return ok("auth", false);
            }
        }
        if (q.has("gdt")) {
            u.device = q.str("gdt");
        }
        return ok("auth", true, "token", s.issue(u), "name", u.name, "boatName", u.boatName, "boatType", u.boatType);
    }

    static Object register(Store s, Req q) throws Exception {
        String email = q.str("email"), password = q.p.getOrDefault("password", "");
        if (!email.matches(EMAIL)) {
            return errors("email");
        }
        if (s.byEmail(email) != null) {
            return errors("emailUsed");
        }
        if (password.length() < 5) {
            return errors("password");
        }
        User u = newUser(s, q.str("gdt"));
        u.email = email;
        u.active = true;
        s.setPassword(u, password);
        return ok("token", s.issue(u));
    }

    /**
     * Error 105: no Facebook login was sent; 106: that Facebook account is registered already. The
     * account takes the e-mail of the Facebook profile (data.json's "facebookProfiles", uid to
     * e-mail, standing in for the profile look-up), when it has one.
     */
    static Object registerFacebook(Store s, Req q) {
        if (!q.has("fbUid") || !q.has("fbToken")) {
            return error(105);
        }
        if (s.byFacebook(q.str("fbUid")) != null) {
            return error(106);
        }
        User u = newUser(s, q.str("adt"));
        u.fbUid = q.str("fbUid");
        JsonElement email = s.data.getAsJsonObject("facebookProfiles").get(u.fbUid);
        u.email = email == null ? null : email.getAsString();
        u.active = true;
        return ok("token", s.issue(u));
    }

    static User newUser(Store s, String device) {
        User u = new User();
        u.id = s.id();
        u.device = device;
        s.users.put(u.id, u);
        return u;
    }

    static Object updateEmail(Store s, Req q) {
        String email = q.str("email");
        if (!email.matches(EMAIL)) {
            return errors("email");
        }
        if (email.equalsIgnoreCase(q.user.email)) {
            q.user.newEmail = null;
            return ok("same", true);
        }
        if (s.byEmail(email) != null) {
            return errors("emailUsed");
        }
        q.user.newEmail = email;
        s.mail(email, "email");
        return ok("same", false);
    }

    /** An empty fbUid unlinks; "exists": the Facebook account belongs to another user. */
    static Object linkFacebook(Store s, Req q) {
        String fb = q.str("fbUid");
        if (fb.isEmpty()) {
            q.user.fbUid = null;
            return ok("fb", false, "exists", false);
        }
        User other = s.byFacebook(fb);
        if (other != null && other != q.user) {
            return ok("fb", q.user.fbUid != null, "exists", true);
        }
        if (!q.has("fbToken")) {
            return obj("result", false);
        }
        q.user.fbUid = fb;
        return ok("fb", true, "exists", false);
    }

    static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    // boats

    static Stream<Boat> boats(Store s, User u) {
        return s.boats.values().stream().filter(x -> x.user == u.id);
    }

    /**
     * add=0: makes idUserBoat the current boat. Otherwise adds a boat (idUserBoat 0) or edits one;
     * a boat of the same name and type answers "exists". add=1 (registration) also makes it the
     * current boat, and with justType=1 and no name only the boat type is kept.
     */
    static Object userBoat(Store s, Req q) {
        User u = q.user;
        Boat boat = s.boats.get(q.num("idUserBoat"));
        if (boat != null && boat.user != u.id) {
            boat = null;
        }
        if (q.p.containsKey("add") && q.num("add") == 0) {
            return boat == null ? errors("idUserBoat") : current(u, boat, 0);
        }
        String name = q.str("boatName");
        int type = q.num("boatType");
        if (type < 1 || type > 5) {
            return errors("boatType");
        }
        if (name.isEmpty()) {
            return q.num("justType") == 1 ? current(u, null, type) : errors("boatName");
        }
        Boat edited = boat;
        Boat same = boats(s, u).filter(x -> x != edited && x.type == type && x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (same != null) {
            return q.num("add") == 1 ? current(u, same, 0) : ok("exists", true);
        }
        if (boat == null) {
            boat = new Boat();
            boat.id = s.id();
            boat.user = u.id;
            s.boats.put(boat.id, boat);
        }
        boat.name = name;
        boat.type = type;
        if (q.num("add") == 1 || u.boat == null || u.boat == boat.id) {
            return current(u, boat, 0);
        }
        return ok("boatName", name, "boatType", type, "idUserBoat", boat.id);
    }

    /** Makes the boat the user's current one; with no boat, keeps just the boat type. */
    static JsonObject current(User u, Boat boat, int type) {
        u.boat = boat == null ? null : boat.id;
        u.boatName = boat == null ? "" : boat.name;
        u.boatType = boat == null ? type : boat.type;
        return ok("boatName", u.boatName, "boatType", u.boatType, "idUserBoat", u.boat);
    }

    /** Answers the boat that is current afterwards (nulls for none). */
    static Object deleteBoat(Store s, Req q) {
        User u = q.user;
        Boat boat = s.boats.get(q.num("idUserBoat"));
        if (boat == null || boat.user != u.id) {
            return obj("result", false);
        }
        s.boats.remove(boat.id);
        if (Objects.equals(u.boat, boat.id)) {
            Boat next = boats(s, u).findFirst().orElse(null);
            current(u, next, 0);
            if (next == null) {
                u.boatName = null;
            }
        }
        return ok("boatName", u.boatName, "idUserBoat", u.boat, "boatType", u.boatType == 0 ? null : u.boatType);
    }

    // traces and logbook

    static Trace mine(Store s, User u, int id) {
        Trace t = s.traces.get(id);
        return t != null && t.user == u.id ? t : null;
    }

    static List<Trace> ids(Store s, Req q) {
        return Arrays.stream(q.str("ids").split(",")).filter(x -> x.matches("\\d+"))
                .map(x -> mine(s, q.user, Integer.parseInt(x))).filter(Objects::nonNull).distinct().toList();
    }

    static List<Trace> children(Store s, Trace t) {
        return s.traces.values().stream().filter(x -> Objects.equals(x.parent, t.id))
                .sorted(Comparator.comparing((Trace x) -> x.start).reversed()).toList();
    }

    /** The user's traces, newest first; a group is listed as its parent (the app shows "Ungroup" for a day of one parent). */
    static List<Trace> logbook(Store s, User u) {
        return s.traces.values().stream().filter(t -> t.user == u.id && t.parent == null)
                .sorted(Comparator.comparing((Trace t) -> t.start).reversed()).toList();
    }

    /** Stores a trace summary (POST trace_data), found again by id or by the app's local id. */
    static Object traceData(Store s, Req q) {
        User u = q.user;
        Date start = Backend.parseDate(q.str("start"));
        if (start == null) {
            return obj("result", false);
        }
        Trace t = mine(s, u, q.num("id"));
        if (t == null) {
            t = s.traces.values().stream().filter(x -> x.user == u.id && x.lid.equals(q.str("lid"))).findFirst().orElse(null);
        }
        if (t == null) {
            t = new Trace();
            t.id = s.id();
            t.user = u.id;
            t.lid = q.str("lid");
            t.boat = u.boat;
            s.traces.put(t.id, t);
        }
        t.start = start;
        t.end = Backend.parseDate(q.str("end"));
        t.avgSpeed = q.num("avgSpeed");
        t.maxSpeed = q.num("maxSpeed");
        t.seconds = q.num("seconds");
        t.pausesSeconds = q.num("pausesSeconds");
        t.distance = q.num("distance");
        t.boatType = q.num("boatType");
        t.boatName = q.str("boatName");
        t.closed = q.num("closed") == 1;
        t.version = q.str("ver");
        t.race = MapCalls.raceOf(s, u, start);
        t.waterObjects.clear();
        for (String wo : q.str("wos").split(",")) {
            if (wo.matches("\\d+")) {
                t.waterObjects.add(Integer.parseInt(wo));
            }
        }
        return ok("id", t.id, "lid", t.lid);
    }

    /** Stores one line (WKT) of a trace (POST trace_lines). */
    static Object traceLine(Store s, Req q) {
        Trace t = mine(s, q.user, q.num("hid"));
        if (t == null) {
            return obj("result", false);
        }
        Line l = new Line();
        try {
            l.line = new WKTReader().read(q.str("line"));
        } catch (ParseException e) {
            return obj("result", false);
        }
        l.lid = q.str("lid");
        l.distance = q.num("distance");
        l.maxSpeed = q.num("maxSpeed");
        l.seconds = q.num("seconds");
        l.type = q.num("type");
        l.start = Backend.parseDate(q.str("start"));
        l.end = Backend.parseDate(q.str("end"));
        t.lines.put(l.lid, l);
        return ok("lid", l.lid);
    }

    static JsonObject trace(Store s, Trace t) {
        return obj("id", t.id, "distance", t.distance, "avgSpeed", t.avgSpeed, "maxSpeed", t.maxSpeed, "seconds", t.seconds,
                "pausesSeconds", t.pausesSeconds, "start", date(t.start), "end", date(t.end == null ? t.start : t.end),
                "idBoatType", t.boatType, "boatName", t.boatName, "names", t.waterObjects.stream().map(s::waterObjectName)
                        .filter(Objects::nonNull).collect(Collectors.joining(", ")),
                "parent", !children(s, t).isEmpty(), "idParentUserTrace", t.parent, "idRace", t.race);
    }

    /** One trace with its lines; a group's parent also lists its members' figures and lines. */
    static Object historyTrace(Store s, Req q) {
        Trace t = mine(s, q.user, q.num("id") > 0 ? q.num("id") : q.num("gid"));
        if (t == null) {
            return ok("trace", null);
        }
        JsonObject o = trace(s, t);
        JsonArray lines = new JsonArray(), members = new JsonArray();
        List<Trace> all = new ArrayList<>(List.of(t));
        all.addAll(children(s, t));
        for (Trace x : all) {
            x.lines.values().forEach(l -> lines.add(obj("lineBase64", wkb(l.line), "type", l.type)));
            if (x != t) {
                members.add(obj("distance", x.distance, "avgSpeed", x.avgSpeed, "maxSpeed", x.maxSpeed, "seconds", x.seconds, "pausesSeconds", x.pausesSeconds));
            }
        }
        o.add("traceName", null);
        o.addProperty("traceDesc", t.desc);
        o.add("idUserBoat", Backend.tree(t.boat));
        o.add("lines", lines);
        o.add("traces", members);
        o.add("photos", photos(q, t));
        o.add("crew", array(t.crew.stream().map(s.users::get).filter(Objects::nonNull).map(u -> crewUser(q.user, u)).toList()));
        JsonObject race = t.race == null ? null : MapCalls.race(s, q.user, t.race);
        if (race != null) {
            o.add("race", race);
        }
        return ok("trace", o);
    }

    /** A crew member or candidate; id and uid are both the user's id (avatars by either). */
    static JsonObject crewUser(User me, User u) {
        return obj("id", u.id, "uid", u.id, "name", u.name, "hasPhoto", u.avatar != null, "isOnline", online(u), "fav", me.favUsers.contains(u.id));
    }

    static JsonArray photos(Req q, Trace t) {
        JsonArray a = new JsonArray();
        for (Integer id : t.photos.keySet()) {
            String url = q.base + "history_photo.jpg?token=" + q.token + "&tid=" + t.id + "&pid=" + id;
            a.add(obj("idImage", id, "sqUrl", url, "oUrl", url));
        }
        return a;
    }

    static String wkb(Geometry g) {
        return Base64.getEncoder().encodeToString(new WKBWriter().write(g));
    }

    // messages and the chat socket

    /** Messages between two users, newest first. */
    static Stream<Msg> conversation(Store s, int me, int other) {
        return s.messages.stream().filter(m -> m.from == me && m.to == other || m.from == other && m.to == me)
                .sorted(Comparator.comparing((Msg m) -> m.id).reversed());
    }

    /** The messages as the app reads them; those sent to me count as read from now on. */
    static JsonArray messages(Store s, User me, List<Msg> list) {
        JsonArray a = new JsonArray();
        for (Msg m : list) {
            User from = s.users.get(m.from);
            a.add(obj("id", m.id, "sid", m.from, "uid", m.to, "name", from == null ? "" : from.name, "msg", m.text,
                    "isPhoto", from != null && from.avatar != null, "me", m.from == me.id, "time", date(m.time)));
            m.read |= m.to == me.id;
        }
        return a;
    }

    static Object channelsAndUsers(Backend b, Req q) {
        Store s = b.store;
        User me = q.user;
        JsonArray users = new JsonArray();
        s.messages.stream().filter(m -> m.from == me.id || m.to == me.id).map(m -> m.from == me.id ? m.to : m.from).distinct()
                .filter(s.users::containsKey)
                .map(id -> conversation(s, me.id, id).findFirst().get())
                .sorted(Comparator.comparing((Msg m) -> m.id).reversed())
                .forEach(last -> {
                    User other = s.users.get(last.from == me.id ? last.to : last.from);
                    long unread = conversation(s, me.id, other.id).filter(m -> m.to == me.id && !m.read).count();
                    JsonObject o = user(b, me, other, null, null);
                    o.addProperty("date", date(last.time));
                    o.addProperty("read", unread == 0);
                    o.addProperty("unreadcount", unread);
                    o.addProperty("message", last.text);
                    users.add(o);
                });
        JsonObject channels = obj("channels", new JsonArray(), "suggested", new JsonArray());
        s.rows("channels").forEach(ch -> channels.getAsJsonArray(ch.get("suggested").getAsBoolean() ? "suggested" : "channels").add(obj("idChannel", ch.get("idChannel"),
                "name", ch.get("name"), "unread", 0, "lastMessageDate", date(ch.getAsJsonArray("messages").asList().stream()
                        .map(m -> s.at(m.getAsJsonObject(), "hours")).max(Comparator.naturalOrder()).orElse(null)))));
        return ok("users", users, "channels", channels, "offers", MapCalls.offers(s, me));
    }

    /** On connect: whether I muted the other user, then our latest messages. */
    static void chatOpen(Backend b, WebSocket conn) {
        int[] ids = conn.getAttachment();
        User me = b.store.users.get(ids[0]);
        boolean muted = me.muted.contains(ids[1]);
        conn.send(GSON.toJson(obj("muted", muted)));
        if (!muted) {
            List<Msg> list = conversation(b.store, ids[0], ids[1]).limit(PAGE).toList();
            conn.send(GSON.toJson(obj("type", "history", "messages", messages(b.store, me, list))));
        }
    }

    /** Stores a message, echoes it to the sender and relays it to the other user's open chat with me. */
    static void chatMessage(Backend b, WebSocket conn, String text) {
        Store s = b.store;
        int[] ids = conn.getAttachment();
        User me = s.users.get(ids[0]), other = s.users.get(ids[1]);
        if (me == null || other == null || text.isBlank() || me.muted.contains(other.id)) {
            return;
        }
        Msg m = new Msg();
        m.id = s.id();
        m.from = me.id;
        m.to = other.id;
        m.text = text.trim();
        m.time = new Date();
        s.messages.add(m);
        conn.send(GSON.toJson(obj("messages", messages(s, me, List.of(m)))));
        for (WebSocket w : b.chat.getConnections()) {
            int[] x = w.getAttachment();
            if (x != null && x[0] == other.id && x[1] == me.id && w.isOpen()) {
                w.send(GSON.toJson(obj("messages", obj("type", 1, "0", messages(s, other, List.of(m)).get(0)))));
            }
        }
    }

    // positions and other users

    static boolean online(User u) {
        return u.seen != null && u.seen.getTime() > Backend.now() - ONLINE_MS;
    }

    static boolean pro(User u) {
        return u.proExpire != null && u.proExpire.after(new Date());
    }

    /**
     * Another user as the app's User model reads it. With the asker's position (lat, lon),
     * "metres" is filled for the caller to scale.
     */
    static JsonObject user(Backend b, User me, User u, Double lat, Double lon) {
        JsonObject water = u.lat == null ? null : b.store.waterObjectAt(u.lat, u.lon);
        JsonObject o = obj("idUser", u.id, "name", u.name, "boatName", u.boatName, "idBoatType", u.boatType,
                "speed", (int) Math.round(u.speed * 10), "inWaterObject", water == null ? 0 : water.get("id"),
                "waterObjectName", water == null ? null : water.get("name"), "fav", me.favUsers.contains(u.id),
                "isOnline", online(u), "isPhoto", u.avatar != null, "pro", pro(u), "idRace", MapCalls.raceOf(b.store, u, new Date()));
        if (u.lat != null) {
            o.addProperty("location", wkb(GEO.createPoint(new Coordinate(u.lon, u.lat))));
            if (lat != null && lon != null) {
                o.addProperty("metres", metres(lat, lon, u.lat, u.lon));
            }
            if (u.trail.size() > 1) {
                o.addProperty("trace", wkb(GEO.createLineString(u.trail.stream().map(p -> new Coordinate(p[0], p[1])).toArray(Coordinate[]::new))));
            }
        }
        return o;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Other users on the map: with the corners of the visible map (neb/nel ... sel) those inside
     * it ("bounds"), otherwise every user seen lately. Distances go out in cm, open SOS calls in
     * "es"; "m" is 1 for a rescuer (data.json's "rescuers").
     */
    static Object locations(Backend b, Req q) {
        Store s = b.store;
        Geometry view = null;
        if (q.has("neb")) {
            view = GEO.createPolygon(Stream.of("nw", "ne", "se", "sw", "nw").map(k -> new Coordinate(q.dbl(k + "l"), q.dbl(k + "b"))).toArray(Coordinate[]::new));
        }
        JsonArray users = new JsonArray();
        for (User u : s.users.values()) {
            if (u == q.user || u.lat == null || !online(u)
                    || view != null && !view.covers(GEO.createPoint(new Coordinate(u.lon, u.lat)))) {
                continue;
            }
            JsonObject o = user(b, q.user, u, q.dbl("x"), q.dbl("y"));
            if (o.has("metres")) {
                o.addProperty("distance", Math.round(o.remove("metres").getAsDouble() * 100));
            }
            users.add(o);
        }
        return ok("bounds", view != null, "users", users, "li", 10, "fli", 60, "m", MapCalls.rescuer(s, q.user) ? 1 : 0,
                "es", MapCalls.emergencies(s));
    }

    /** The users list: search, favourites (group 1), boat type, distance in km, water object, active only, sort, paging (MapCalls.page). */
    static Object users(Backend b, Req q) {
        User me = q.user;
        Double lat = q.dbl("x"), lon = q.dbl("y");
        String search = q.str("search").toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (User u : b.store.users.values()) {
            JsonObject o = user(b, me, u, lat, lon);
            double metres = o.has("metres") ? o.remove("metres").getAsDouble() : -1;
            if (u == me || !search.isEmpty() && !(u.name + " " + u.boatName).toLowerCase().contains(search)
                    || q.num("group") == 1 && !me.favUsers.contains(u.id)
                    || q.num("type") > 0 && u.boatType != q.num("type")
                    || q.num("distance") > 0 && (metres < 0 || metres > q.num("distance") * 1000)
                    || q.num("wo") > 0 && o.get("inWaterObject").getAsInt() != q.num("wo")
                    || q.num("oa") == 1 && !online(u)) {
                continue;
            }
            o.add("distance", metres < 0 ? null : Backend.tree(Math.round(metres / 10)));
            list.add(o);
        }
        return ok("get", obj("uuid", q.str("uuid")), "users", MapCalls.page(q, list, "name"));
    }

    static JsonObject favourite(Req q, java.util.Set<Integer> favourites, boolean exists) {
        if (!exists) {
            return obj("result", false);
        }
        if (q.num("fav") == 1) {
            favourites.add(q.num("id"));
        } else {
            favourites.remove(q.num("id"));
        }
        return ok();
    }

    // statistics

    /**
     * Ranking from the stored traces in a period (0 day, 1 week, 2 month, 3 year; shift counts back),
     * of one boat type (0 all), ordered by rankingType (0 distance, 1 time, 2 average, 3 top speed).
     * "my" is the asker's figures, "my_pb" the asker's best trace of the period.
     */
    static Object stats(Store s, Req q) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int field = new int[]{Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[Math.max(0, Math.min(3, q.num("period")))];
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.WEEK_OF_YEAR) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (field != Calendar.DATE) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            if (field == Calendar.YEAR) {
                c.set(Calendar.MONTH, Calendar.JANUARY);
            }
        }
        c.add(field, -q.num("shift"));
        Date from = c.getTime();
        c.add(field, 1);
        Date to = c.getTime();
        int type = q.num("boatType");
        List<Trace> traces = s.traces.values().stream().filter(t -> !t.start.before(from) && t.start.before(to)
                && (type == 0 || t.boatType == type)).toList();
        ToDoubleFunction<JsonObject> metric = o -> o.get(new String[]{"distance", "seconds", "avgSpeed", "maxSpeed"}[Math.max(0, Math.min(3, q.num("rankingType")))]).getAsDouble();
        List<JsonObject> ranking = traces.stream().map(t -> t.user).distinct()
                .map(id -> stat(s.users.get(id), traces.stream().filter(t -> t.user == id).toList()))
                .sorted(Comparator.comparingDouble(metric).reversed()).limit(100).toList();
        List<Trace> mine = traces.stream().filter(t -> t.user == q.user.id).toList();
        JsonArray best = new JsonArray();
        mine.stream().map(t -> stat(q.user, List.of(t))).max(Comparator.comparingDouble(metric)).ifPresent(best::add);
        return ok("my", stat(q.user, mine), "my_pb", best, "ranking", array(ranking));
    }

    /** A user's figures over traces: distance in dm, speeds in 0.1 m/s, time in seconds; "" for no boat name. */
    static JsonObject stat(User u, List<Trace> traces) {
        int distance = traces.stream().mapToInt(t -> t.distance).sum(), seconds = traces.stream().mapToInt(t -> t.seconds).sum();
        return obj("idUser", u.id, "name", u.name, "idBoatType", u.boatType, "boatName", u.boatName == null ? "" : u.boatName, "isPhoto", u.avatar != null,
                "pro", pro(u), "seconds", seconds, "distance", distance * 10, "avgSpeed", seconds == 0 ? 0 : distance * 10 / seconds,
                "maxSpeed", traces.stream().mapToInt(t -> t.maxSpeed).max().orElse(0));
    }

    // PRO and maps

    static boolean isMapProduct(Store s, String productId) {
        return s.maps().anyMatch(m -> m.get("androidProductId").getAsString().equals(productId));
    }

    static Object maps(Store s, User u) {
        JsonObject maps = new JsonObject();
        JsonArray userMaps = new JsonArray();
        s.maps().forEach(m -> {
            maps.add(m.get("idMapProduct").getAsString(), m);
            if (pro(u) || u.maps.contains(m.get("idMapProduct").getAsInt())) {
                for (JsonElement wo : m.getAsJsonArray("wo")) {
                    userMaps.add(obj("idWaterObject", wo, "contourName", m.get("contourName")));
                }
            }
        });
        JsonArray orders = array(s.orders.stream().filter(o -> o.user == u.id).map(o -> obj("idUser", o.user,
                "idMapProduct", o.product, "idAndroidTransaction", o.transaction, "idMapProductOrder", o.id)).toList());
        long left = pro(u) ? (u.proExpire.getTime() - Backend.now()) / 1000 : 0;
        return ok("pro", pro(u), "proExpire", date(u.proExpire), "proExpireTime", left, "maps", maps, "user_maps", userMaps, "orders", orders);
    }

    /**
     * Checks a purchase token against the billing stand-in's ledger: refused when no purchase
     * made it, when the ledger names another product than "pid", when the product doesn't fit the
     * call, or when the token was used already. Null when the purchase holds.
     */
    static JsonObject verify(Store s, Req q, boolean wrongProduct) {
        String token = q.str("pt");
        Object issued = token.isEmpty() ? null : StandInLedger.issued(token);
        if (issued == null || Boolean.FALSE.equals(issued) || wrongProduct
                || issued instanceof String && !issued.equals(q.str("pid"))) {
            return error("notFound");
        }
        if (!s.usedPurchases.add(token)) {
            return error("consumption");
        }
        return null;
    }
}
