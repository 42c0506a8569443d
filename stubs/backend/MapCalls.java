/*
 * Calls of the stand-in backend server (see Backend) for map data and its sync dates, routes, POIs,
 * events, offers, weather, notices and notifications, what users put on the map (notes, reports,
 * danger areas), SOS calls, regattas, the FAQ and the app's statistics.
 */
package backend;

import static backend.Backend.array;
import static backend.Backend.date;
import static backend.Backend.error;
import static backend.Backend.obj;
import static backend.Backend.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Stream;

import backend.Backend.Req;
import backend.Store.Call;
import backend.Store.Place;
import backend.Store.User;

final class MapCalls {
    static final int PAGE = 20;
    static final long HOUR = 3600000;
    /** How far (m) a point may lie from a water object to be moved onto it. */
    static final double SNAP_METRES = 2000;

    static void register(Backend b) {
        Store s = b.store;
        Map<String, Backend.Call> c = b.calls;
        c.put("waterobjects", q -> {
            Double lat = q.dbl("x"), lon = q.dbl("y"), r = q.dbl("b");
            Geometry box = lat == null || lon == null || r == null ? null
                    : Accounts.GEO.toGeometry(new Envelope(lon - r, lon + r, lat - r, lat + r));
            return ok("wo", array(s.rows("wo").filter(o -> box == null || s.waterAreas.get(o.get("id").getAsInt()).intersects(box)).toList()),
                    "date", s.version("wo", null));
        });
        c.put("waterobjects_date", q -> ok("date", s.version("wo", null)));
        c.put("mapdata", q -> ok("a", s.data.get("a"), "s", s.data.get("s"), "sd", s.data.get("sd"), "as", s.data.get("as"),
                "date", s.version("mapdata", null)));
        c.put("mapdata_date", q -> ok("date", s.version("mapdata", null)));
        c.put("pois", q -> ok("poi", array(s.rows("pois").map(p -> poi(s, q, p)).toList()), "date", s.version("pois", q.user)));
        c.put("pois_date", q -> ok("date", s.version("pois", q.user)));
        c.put("events", q -> ok("events", array(s.rows("events").map(e -> event(s, q, e)).toList()), "date", s.version("events", q.user)));
        c.put("events_date", q -> ok("date", s.version("events", q.user)));
        c.put("check_coords", q -> {
            JsonObject wo = q.dbl("x") == null || q.dbl("y") == null ? null : snap(s, q.dbl("x"), q.dbl("y"), SNAP_METRES);
            return ok("wo", wo == null ? false : wo);
        });
        c.put("get_route", q -> route(s, q));

        c.put("poi", q -> q.has("id") ? poiDetails(s, q) : poiList(s, q));
        c.put("poi_image.jpg", q -> {
            JsonObject poi = row(s, "pois", "id", q.num("id"));
            return poi != null && poi.get("isPhoto").getAsBoolean() ? Backend.placeholder("poi/" + q.num("id")) : null;
        });
        c.put("rate_poi", q -> {
            if (row(s, "pois", "id", q.num("id")) == null || q.num("rate") < 0 || q.num("rate") > 5) {
                return obj("result", false);
            }
            Map<Integer, Integer> rates = s.ratings.computeIfAbsent(q.num("id"), k -> new HashMap<>());
            if (q.num("rate") == 0) {
                rates.remove(q.user.id);
            } else {
                rates.put(q.user.id, q.num("rate"));
            }
            return ok();
        });
        c.put("favourite_poi", q -> favourite(q, "pois", q.user.favPois, row(s, "pois", "id", q.num("id")) != null));
        c.put("events_search", q -> eventList(s, q));
        c.put("event", q -> {
            JsonObject e = row(s, "events", "id", q.num("id"));
            return e == null ? obj("result", false) : ok("event", event(s, q, e));
        });
        c.put("favourite_event", q -> favourite(q, "events", q.user.favEvents, row(s, "events", "id", q.num("id")) != null));
        c.put("promos", q -> ok("categories", s.data.get("promoCategories"),
                "promos", array(s.rows("promos").filter(p -> running(s, p)).map(p -> promo(s, q.user, p)).toList())));
        c.put("promo_fav", q -> favourite(q, "promos", q.user.favPromos, row(s, "promos", "idPromo", q.num("id")) != null));
        c.put("offer_image.jpg", q -> row(s, "promos", "idPromo", q.num("id")) != null ? Backend.placeholder("offer/" + q.num("id")) : null);
        c.put("weather", q -> weather(s, q));

        c.put("notices", q -> notices(s, q));
        c.put("notices_seen", q -> {
            visibleNotices(s).forEach(n -> q.user.seenNotices.add(n.get("idNotice").getAsInt()));
            return ok();
        });
        c.put("notice_tap", q -> {
            if (row(s, "notices", "idNotice", q.num("id")) == null) {
                return obj("result", false);
            }
            q.user.seenNotices.add(q.num("id"));
            q.user.tappedNotices.add(q.num("id"));
            return ok();
        });
        c.put("notifications", q -> notifications(s, q));

        c.put("user_driven_data", q -> ok("notes", notes(s, q.user), "reports", reports(s, q.user), "areas", areas(s, q.user)));
        c.put("add_area", q -> {
            Place a = place(s, q, s.areas, "description");
            if (a == null) {
                return obj("result", false, "not_wo", true);
            }
            a.radius = q.num("radius");
            return ok("areas", areas(s, q.user));
        });
        c.put("edit_area", q -> edit(q, s.areas, "description") ? ok("areas", areas(s, q.user)) : obj("result", false));
        c.put("delete_area", q -> mine(q, s.areas) == null || s.areas.remove(q.num("id")) == null ? obj("result", false) : ok("areas", areas(s, q.user)));
        c.put("area_vote", q -> vote(s, q));
        c.put("add_note", q -> place(s, q, s.notes, "note") == null ? obj("result", false, "not_wo", true) : ok("notes", notes(s, q.user)));
        c.put("edit_note", q -> edit(q, s.notes, "note") ? ok("notes", notes(s, q.user)) : obj("result", false));
        c.put("delete_note", q -> mine(q, s.notes) == null || s.notes.remove(q.num("id")) == null ? obj("result", false) : ok("notes", notes(s, q.user)));
        c.put("add_report", q -> place(s, q, s.reports, "report") == null ? obj("result", false, "not_wo", true) : ok("reports", reports(s, q.user)));
        c.put("edit_report", q -> edit(q, s.reports, "report") ? ok("reports", reports(s, q.user)) : obj("result", false));
        c.put("delete_report", q -> mine(q, s.reports) == null || s.reports.remove(q.num("id")) == null ? obj("result", false) : ok("reports", reports(s, q.user)));

        c.put("emergency_call", q -> emergencyCall(s, q));
        c.put("emergency_locations", q -> {
            Call call = s.calls.get(q.num("id"));
            if (call == null || call.user != q.user.id) {
                return obj("result", false);
            }
            long now = Backend.now();
            for (JsonElement e : Backend.GSON.fromJson(q.p.getOrDefault("log", "[]"), JsonArray.class)) {
                JsonObject l = e.getAsJsonObject();
                call.trail.add(new double[]{l.get("lon").getAsDouble(), l.get("lat").getAsDouble(), now - l.get("s").getAsLong() * 1000});
            }
            call.trail.sort(Comparator.comparingDouble(p -> p[2]));
            return ok();
        });
        c.put("emergency_get", q -> {
            Call call = openCalls(s).filter(x -> x.user == q.user.id).findFirst().orElse(null);
            long now = Backend.now();
            return ok("emergency", call == null ? obj("id", 0) : obj("id", call.id, "latitude", call.lat, "longitude", call.lon,
                    "s", (now - call.start.getTime()) / 1000, "s2", (now - call.end.getTime()) / 1000));
        });
        c.put("emergency_report", q -> {
            User u = s.users.get(q.num("id"));
            if (!rescuer(s, q.user) || u == null || q.dbl("x") == null || q.dbl("y") == null) {
                return obj("result", false);
            }
            Call call = new Call();
            call.id = s.id();
            call.user = u.id;
            call.lat = q.dbl("x");
            call.lon = q.dbl("y");
            call.start = new Date();
            call.end = new Date(call.start.getTime() + HOUR);
            s.calls.put(call.id, call);
            return ok("id", call.id);
        });
        c.put("emergency_report_cancel", q -> {
            if (!rescuer(s, q.user)) {
                return obj("result", false);
            }
            openCalls(s).filter(x -> x.user == q.num("id")).toList().forEach(x -> {
                x.closed = true;
                x.end = new Date();
            });
            return ok();
        });

        c.put("regattas", q -> {
            JsonArray races = new JsonArray();
            s.rows("regattas").forEach(r -> r.getAsJsonArray("races").forEach(x -> races.add(race(s, q.user, r, x.getAsJsonObject()))));
            return ok("regattas", array(s.rows("regattas").map(r -> regatta(s, r)).toList()), "races", races);
        });
        c.put("regatta_log", q -> {
            for (JsonElement e : Backend.GSON.fromJson(q.p.getOrDefault("log", "[]"), JsonArray.class)) {
                JsonObject l = e.getAsJsonObject();
                Date t = l.has("t") ? Backend.parseDate(l.get("t").getAsString()) : null;
                if (l.has("r") && raceRow(s, l.get("r").getAsInt()) != null && t != null) {
                    q.user.races.add(l.get("r").getAsInt());
                    s.raceLogs.computeIfAbsent(q.user.id, k -> new ArrayList<>()).add(new double[]{l.get("r").getAsDouble(),
                            l.get("lat").getAsDouble(), l.get("lon").getAsDouble(), l.get("spd").getAsDouble(), t.getTime()});
                }
            }
            return ok("uuid", q.str("uuid"));
        });
        c.put("faq", q -> {
            JsonObject faq = s.data.getAsJsonObject("faq");
            return ok("faq", faq.has(q.str("lang")) ? faq.get(q.str("lang")) : faq.get("pl"));
        });
        c.put("s", q -> {
            Map<String, String> stat = new HashMap<>(q.p);
            stat.remove("token");
            stat.remove("rv");
            stat.put("user", String.valueOf(q.user.id));
            s.statistics.add(stat);
            return ok();
        });
    }

    static JsonObject row(Store s, String table, String key, int id) {
        return s.rows(table).filter(o -> o.get(key).getAsInt() == id).findFirst().orElse(null);
    }

    /** A copy of a data row with its "...Hours" times as dates and the distance from the asker (x, y) in 10 m. */
    static JsonObject located(Store s, Req q, JsonObject row) {
        JsonObject o = row.deepCopy();
        Double lat = q.dbl("x"), lon = q.dbl("y");
        Double km = lat == null || lon == null || o.get("latitude").isJsonNull() ? null
                : Accounts.metres(lat, lon, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble()) / 1000;
        o.add("distance", km == null ? null : Backend.tree(Math.round(km * 100)));
        o.add("distanceRounded", km == null ? null : Backend.tree(Math.round(km)));
        return o;
    }

    static JsonObject favourite(Req q, String table, Set<Integer> favourites, boolean exists) {
        q.user.changed.put(table, Backend.now());
        return Accounts.favourite(q, favourites, exists);
    }

    /** Sorts (0 nearest, 1 farthest, unknown distances last; 2 name A–Z, 3 name Z–A) and takes a page from "start". */
    static JsonArray page(Req q, List<JsonObject> list, String name) {
        Function<JsonObject, Double> distance = o -> o.get("distance").isJsonNull() ? null : o.get("distance").getAsDouble();
        Comparator<JsonObject> byName = Comparator.comparing(o -> o.get(name).getAsString().toLowerCase());
        list.sort(switch (q.num("sort")) {
            case 1 -> Comparator.comparing(distance, Comparator.nullsLast(Comparator.reverseOrder()));
            case 2 -> byName;
            case 3 -> byName.reversed();
            default -> Comparator.comparing(distance, Comparator.nullsLast(Comparator.naturalOrder()));
        });
        int start = Math.min(q.num("start"), list.size());
        return array(list.subList(start, Math.min(start + PAGE, list.size())));
    }

    /** Filters common to the POI and event lists: search text, favourites (group 1), distance in km. */
    static boolean listed(Req q, JsonObject o, Set<Integer> favourites, String... searched) {
        String text = Stream.of(searched).map(k -> o.get(k).isJsonNull() ? "" : o.get(k).getAsString()).reduce("", String::concat).toLowerCase();
        return text.contains(q.str("search").toLowerCase())
                && (q.num("group") != 1 || favourites.contains(o.get("id").getAsInt()))
                && (q.num("distance") <= 0 || !o.get("distance").isJsonNull() && o.get("distance").getAsDouble() <= q.num("distance") * 100);
    }

    // POIs

    /** A POI with its computed fields: fav, distance, ratings, premium expiry and whether it is open now (Polish time). */
    static JsonObject poi(Store s, Req q, JsonObject row) {
        JsonObject o = located(s, q, row);
        int id = o.get("id").getAsInt();
        Map<Integer, Integer> rates = s.ratings.getOrDefault(id, Map.of());
        o.addProperty("fav", q.user.favPois.contains(id));
        o.addProperty("premiumExpire", date(s.at(row, "premiumHours")));
        o.add("rate", obj("rate_sum", rates.values().stream().mapToInt(Integer::intValue).sum(), "rate_count", rates.size(),
                "rate_user", rates.getOrDefault(q.user.id, 0)));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, second = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60;
        JsonArray hours = o.getAsJsonArray("hours");
        o.addProperty("hasHours", hours.size() > 0);
        o.addProperty("opened", hours.asList().stream().map(JsonElement::getAsJsonObject).anyMatch(h -> h.get("idDay").getAsInt() == day
                && h.get("opening").getAsInt() <= second && second < h.get("closing").getAsInt()));
        return o;
    }

    /** POI list: search, favourites, category (81, 82 are kinds of category 8, "sub"), distance, sort, paging. */
    static Object poiList(Store s, Req q) {
        int category = q.num("category");
        List<JsonObject> list = new ArrayList<>(s.rows("pois").map(p -> poi(s, q, p))
                .filter(p -> listed(q, p, q.user.favPois, "name", "shortName", "city", "description"))
                .filter(p -> category == 0 || p.get("category").getAsInt() == category || p.has("sub") && p.get("sub").getAsInt() == category).toList());
        return ok("get", obj("uuid", q.str("uuid")), "poi", page(q, list, "name"));
    }

    /** One POI with its events and the five nearest other POIs. */
    static Object poiDetails(Store s, Req q) {
        JsonObject row = row(s, "pois", "id", q.num("id"));
        if (row == null) {
            return obj("result", false);
        }
        JsonObject o = poi(s, q, row);
        o.add("events", array(s.rows("events").filter(e -> !e.get("idPoi").isJsonNull() && e.get("idPoi").getAsInt() == q.num("id"))
                .map(e -> event(s, q, e)).toList()));
        double lat = row.get("latitude").getAsDouble(), lon = row.get("longitude").getAsDouble();
        Function<JsonObject, Double> away = p -> Accounts.metres(lat, lon, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
        o.add("pois", array(s.rows("pois").filter(p -> p != row).sorted(Comparator.comparing(away)).limit(5).map(p -> poi(s, q, p)).toList()));
        return ok("poi", o);
    }

    // events and offers

    static JsonObject event(Store s, Req q, JsonObject row) {
        JsonObject o = located(s, q, row);
        o.addProperty("startDate", date(s.at(row, "startHours")));
        o.addProperty("endDate", date(s.at(row, "endHours")));
        o.addProperty("fav", q.user.favEvents.contains(o.get("id").getAsInt()));
        return o;
    }

    /** Events not over yet: search, favourites, starting within "days", distance, "eids", sort, paging. */
    static Object eventList(Store s, Req q) {
        Date now = new Date(), until = new Date(now.getTime() + q.num("days") * 24 * HOUR);
        List<String> ids = Arrays.asList(q.str("eids").split(","));
        List<JsonObject> list = new ArrayList<>(s.rows("events")
                .filter(e -> s.at(e, "endHours").after(now) && (q.num("days") <= 0 || s.at(e, "startHours").before(until))
                        && (!q.has("eids") || ids.contains(e.get("id").getAsString())))
                .map(e -> event(s, q, e)).filter(e -> listed(q, e, q.user.favEvents, "name", "place", "description")).toList());
        return ok("get", obj("uuid", q.str("uuid")), "events", page(q, list, "name"));
    }

    static boolean running(Store s, JsonObject promo) {
        return s.at(promo, "fromHours").before(new Date()) && s.at(promo, "toHours").after(new Date());
    }

    static JsonObject promo(Store s, User u, JsonObject row) {
        JsonObject o = row.deepCopy();
        o.addProperty("dateFrom", date(s.at(row, "fromHours")));
        o.addProperty("dateTo", date(s.at(row, "toHours")));
        o.addProperty("fav", u.favPromos.contains(o.get("idPromo").getAsInt()));
        return o;
    }

    /** The offers among the user's messages: the running promos the user keeps as favourites. */
    static JsonArray offers(Store s, User u) {
        return array(s.rows("promos").filter(p -> running(s, p) && u.favPromos.contains(p.get("idPromo").getAsInt()))
                .map(p -> obj("idOffer", p.get("idPromo"), "idUserPoi", p.get("idPoi"), "userName", p.get("name"), "name", p.get("title"),
                        "shortContent", p.get("title"), "content", p.get("description"), "url", p.get("url"), "phone", p.get("phone"),
                        "email", p.get("email"), "type", p.get("idCategory"), "discount", p.get("discount"), "isPhoto", !p.get("logo").isJsonNull(),
                        "start", date(s.at(p, "fromHours")), "end", date(s.at(p, "toHours")))).toList());
    }

    // weather

    /** The forecast of the grid point nearest to x, y: "1" days from today, "3" hours of today. */
    static Object weather(Store s, Req q) {
        Double lat = q.dbl("x"), lon = q.dbl("y");
        if (lat == null || lon == null) {
            return obj("result", false);
        }
        JsonObject grid = s.rows("weather").min(Comparator.comparingDouble(w -> Accounts.metres(lat, lon,
                w.get("latitude").getAsDouble(), w.get("longitude").getAsDouble()))).get();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        long today = Backend.now() / (24 * HOUR) * (24 * HOUR);
        JsonArray days = new JsonArray(), hours = new JsonArray();
        List<JsonElement> rows = grid.getAsJsonArray("days").asList();
        for (int i = 0; i < rows.size(); i++) {
            days.add(forecast(grid, rows.get(i), day.format(new Date(today + i * 24 * HOUR))));
        }
        for (JsonElement h : grid.getAsJsonArray("hours")) {
            hours.add(forecast(grid, h, day.format(new Date(today + h.getAsJsonObject().get("day").getAsInt() * 24 * HOUR))));
        }
        return ok("weather", obj("1", days, "3", hours));
    }

    static JsonObject forecast(JsonObject grid, JsonElement row, String date) {
        JsonObject o = row.getAsJsonObject().deepCopy();
        o.add("idWeatherGrid", grid.get("idWeatherGrid"));
        o.add("name", grid.get("name"));
        o.add("sunriseSeconds", grid.get("sunriseSeconds"));
        o.add("sunsetSeconds", grid.get("sunsetSeconds"));
        o.addProperty("date", date);
        return o;
    }

    // notices and notifications

    static Stream<JsonObject> visibleNotices(Store s) {
        return s.rows("notices").filter(n -> s.at(n, "sentHours").before(new Date()));
    }

    /** Notices up to max_type in "important" and "new" (unseen), and with seen=1 or true also "seen". */
    static Object notices(Store s, Req q) {
        User u = q.user;
        boolean withSeen = q.str("seen").equals("1") || q.str("seen").equals("true");
        JsonArray important = new JsonArray(), fresh = new JsonArray(), seen = new JsonArray();
        visibleNotices(s).filter(n -> !q.has("max_type") || n.get("type").getAsInt() <= q.num("max_type")).forEach(n -> {
            int id = n.get("idNotice").getAsInt();
            Date sent = s.at(n, "sentHours");
            JsonObject o = n.deepCopy();
            o.addProperty("sendTime", date(sent));
            o.addProperty("seconds", (Backend.now() - sent.getTime()) / 1000);
            o.addProperty("seen", u.seenNotices.contains(id));
            o.addProperty("tapped", u.tappedNotices.contains(id));
            if (u.seenNotices.contains(id)) {
                if (withSeen) {
                    seen.add(o);
                }
            } else {
                (n.get("important").getAsBoolean() ? important : fresh).add(o);
            }
        });
        return ok("notices", obj("important", important, "new", fresh, "seen", seen));
    }

    /** The user's notifications, kept in step with the app: get (from an id), add, update, delete. */
    static Object notifications(Store s, Req q) {
        if (q.str("get").equals("true")) {
            return ok("notifications", array(s.notifications.values().stream().filter(n -> n.user == q.user.id && n.id > q.num("from"))
                    .map(n -> obj("idNotification", n.id, "type", n.type, "idObject", n.idObject, "clicked", n.clicked, "short", n.text,
                            "modified", false, "deleted", false, "sendTime", date(n.time))).toList()));
        }
        Store.Notification n = s.notifications.get(q.num("id"));
        if (q.str("add").equals("true")) {
            n = new Store.Notification();
            n.id = s.id();
            n.user = q.user.id;
            s.notifications.put(n.id, n);
        } else if (n == null || n.user != q.user.id) {
            return obj("result", false);
        } else if (q.str("delete").equals("true")) {
            s.notifications.remove(n.id);
            return ok("id", n.id, "deleted", true);
        }
        n.type = q.num("type");
        n.idObject = q.num("idObject");
        n.time = Objects.requireNonNullElse(Backend.parseDate(q.str("time")), new Date());
        n.clicked = q.str("clicked").equals("true");
        n.text = q.str("short");
        return q.has("lid") ? ok("id", n.id, "lid", q.str("lid")) : ok("id", n.id);
    }

    // notes, reports and danger areas

    static Place mine(Req q, Map<Integer, Place> places) {
        Place p = places.get(q.num("id"));
        return p != null && p.user == q.user.id ? p : null;
    }

    /** A new place at x, y (which must lie on a water object) with the text of the given parameter. */
    static Place place(Store s, Req q, Map<Integer, Place> places, String text) {
        Double lat = q.dbl("x"), lon = q.dbl("y");
        if (lat == null || lon == null || s.waterObjectAt(lat, lon) == null) {
            return null;
        }
        Place p = new Place();
        p.id = s.id();
        p.user = q.user.id;
        p.lat = lat;
        p.lon = lon;
        p.text = q.str(text);
        p.added = new Date();
        places.put(p.id, p);
        return p;
    }

    static boolean edit(Req q, Map<Integer, Place> places, String text) {
        Place p = mine(q, places);
        if (p != null) {
            p.text = q.str(text);
        }
        return p != null;
    }

    static JsonArray notes(Store s, User u) {
        return array(s.notes.values().stream().filter(p -> p.user == u.id)
                .map(p -> obj("id", p.id, "idUser", p.user, "longitude", p.lon, "latitude", p.lat, "note", p.text)).toList());
    }

    static JsonArray reports(Store s, User u) {
        return array(s.reports.values().stream().filter(p -> p.user == u.id)
                .map(p -> obj("id", p.id, "idUser", p.user, "description", p.text, "longitude", p.lon, "latitude", p.lat)).toList());
    }

    /** All users' danger areas; three more yes than no votes approve one (1), three more no remove it. */
    static JsonArray areas(Store s, User u) {
        return array(s.areas.values().stream().map(p -> {
            long yes = p.votes.values().stream().filter(v -> v == 1).count(), no = p.votes.size() - yes;
            return obj("id", p.id, "idUser", p.user, "name", s.waterObjectName(Objects.requireNonNullElse(waterObjectId(s, p), 0)),
                    "description", p.text, "longitude", p.lon, "latitude", p.lat, "radius", p.radius, "approved", yes - no >= 3 ? 1 : 0,
                    "yes", yes, "no", no, "me", p.user == u.id, "canVote", p.user != u.id && !p.votes.containsKey(u.id), "addDate", date(p.added));
        }).toList());
    }

    static Integer waterObjectId(Store s, Place p) {
        JsonObject wo = s.waterObjectAt(p.lat, p.lon);
        return wo == null ? null : wo.get("id").getAsInt();
    }

    static Object vote(Store s, Req q) {
        Place p = s.areas.get(q.num("id"));
        if (p == null || p.user == q.user.id || p.votes.containsKey(q.user.id)) {
            return obj("result", false);
        }
        p.votes.put(q.user.id, q.num("vote") == 1 ? 1 : 0);
        long yes = p.votes.values().stream().filter(v -> v == 1).count();
        if (p.votes.size() - yes - yes >= 3) {
            s.areas.remove(p.id);
        }
        return ok("areas", areas(s, q.user));
    }

    // SOS calls

    static boolean rescuer(Store s, User u) {
        return u.email != null && s.data.getAsJsonArray("rescuers").asList().stream().anyMatch(e -> e.getAsString().equalsIgnoreCase(u.email));
    }

    static Stream<Call> openCalls(Store s) {
        return s.calls.values().stream().filter(c -> !c.closed && c.end.after(new Date()));
    }

    /**
     * The app's own SOS call: position x, y, started s and ending se seconds ago (negative: ahead).
     * A call a rescuer closed answers "closed" instead of its id.
     */
    static Object emergencyCall(Store s, Req q) {
        Call call = s.calls.values().stream().filter(c -> c.user == q.user.id && (c.id == q.num("id") || q.str("lid").equals(c.lid))).findFirst().orElse(null);
        if (call != null && call.closed) {
            return ok("lid", call.lid, "closed", true);
        }
        if (q.dbl("x") == null || q.dbl("y") == null) {
            return obj("result", false);
        }
        if (call == null) {
            call = new Call();
            call.id = s.id();
            call.user = q.user.id;
            s.calls.put(call.id, call);
        }
        long now = Backend.now();
        call.lid = q.str("lid");
        call.lat = q.dbl("x");
        call.lon = q.dbl("y");
        call.start = new Date(now - q.num("s") * 1000L);
        call.end = new Date(now - q.num("se") * 1000L);
        return ok("lid", call.lid, "id", call.id);
    }

    /** Open SOS calls for the map ("es" of locations): trail as WKB, ages in seconds. */
    static JsonArray emergencies(Store s) {
        long now = Backend.now();
        return array(openCalls(s).map(c -> {
            double[] last = c.trail.isEmpty() ? null : c.trail.get(c.trail.size() - 1);
            return obj("idUser", c.user, "latitude", last == null ? c.lat : last[1], "longitude", last == null ? c.lon : last[0],
                    "s", (now - c.start.getTime()) / 1000, "lls", (now - (last == null ? c.start.getTime() : (long) last[2])) / 1000,
                    "trail", c.trail.size() < 2 ? null : Accounts.wkb(Accounts.GEO.createLineString(c.trail.stream()
                            .map(p -> new Coordinate(p[0], p[1])).toArray(Coordinate[]::new))));
        }).toList());
    }

    // regattas

    static JsonObject regatta(Store s, JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("races");
        o.addProperty("start", date(s.at(r, "startHours")));
        o.addProperty("end", date(s.at(r, "endHours")));
        return o;
    }

    static JsonObject raceRow(Store s, int id) {
        return s.rows("regattas").flatMap(r -> r.getAsJsonArray("races").asList().stream().map(JsonElement::getAsJsonObject))
                .filter(x -> x.get("idRace").getAsInt() == id).findFirst().orElse(null);
    }

    /**
     * A race: open from an hour before its start to its end, distance of its course in m. Never
     * "joined": the app joins and leaves a race on the phone only, telling the server nothing, so a
     * race joined from logged positions would come back after the user left it.
     */
    static JsonObject race(Store s, User u, JsonObject regatta, JsonObject row) {
        JsonObject o = row.deepCopy();
        Date start = s.at(row, "startHours"), end = new Date(start.getTime() + row.get("minutes").getAsLong() * 60000), now = new Date();
        List<JsonObject> course = row.getAsJsonArray("buoys").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(b -> b.get("type").getAsInt() == 1).toList();
        double distance = 0;
        for (int i = 1; i < course.size(); i++) {
            distance += Accounts.metres(course.get(i - 1).get("latitude").getAsDouble(), course.get(i - 1).get("longitude").getAsDouble(),
                    course.get(i).get("latitude").getAsDouble(), course.get(i).get("longitude").getAsDouble());
        }
        o.addProperty("start", date(start));
        o.addProperty("joined", false);
        o.addProperty("open", now.after(new Date(start.getTime() - HOUR)) && now.before(end));
        o.addProperty("finished", now.after(end));
        o.addProperty("distance", Math.round(distance));
        o.add("info", regatta(s, regatta));
        return o;
    }

    /** The race (by id) as history_trace shows it, or null. */
    static JsonObject race(Store s, User u, int id) {
        return s.rows("regattas").flatMap(r -> r.getAsJsonArray("races").asList().stream()
                .filter(x -> x.getAsJsonObject().get("idRace").getAsInt() == id).map(x -> race(s, u, r, x.getAsJsonObject())))
                .findFirst().orElse(null);
    }

    /** The joined race the user sails in at the given time, or null. */
    static Integer raceOf(Store s, User u, Date time) {
        return u.races.stream().filter(id -> {
            Date start = s.at(raceRow(s, id), "startHours");
            return !time.before(start) && time.before(new Date(start.getTime() + raceRow(s, id).get("minutes").getAsLong() * 60000));
        }).findFirst().orElse(null);
    }

    // routes

    /** The water object nearest to a point within max metres, with the point moved onto it (closest_lat/lon), or null. */
    static JsonObject snap(Store s, double lat, double lon, double max) {
        Point p = Accounts.GEO.createPoint(new Coordinate(lon, lat));
        JsonObject best = null;
        double bestMetres = max;
        for (JsonObject wo : s.rows("wo").toList()) {
            Coordinate c = DistanceOp.nearestPoints(s.waterAreas.get(wo.get("id").getAsInt()), p)[0];
            double metres = Accounts.metres(lat, lon, c.y, c.x);
            if (metres <= bestMetres) {
                bestMetres = metres;
                best = obj("id", wo.get("id"), "name", wo.get("name"), "closest_lat", c.y, "closest_lon", c.x);
            }
        }
        return best;
    }

    /**
     * A route through c points (x0/y0 ... latitude/longitude): each moved onto the nearest water
     * object (within d metres), joined leg by leg with straight WKT lines. Error 204: a point is
     * missing, 206: a point lies away from water. "speeds": the mean speed (m/s) of the stored
     * traces of each boat type, or the data's default.
     */
    static Object route(Store s, Req q) {
        int count = q.num("c");
        double max = q.dbl("d") == null ? SNAP_METRES : q.dbl("d");
        JsonArray coords = new JsonArray(), routes = new JsonArray();
        List<JsonObject> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (q.dbl("x" + i) == null || q.dbl("y" + i) == null) {
                return error(204);
            }
            JsonObject wo = snap(s, q.dbl("x" + i), q.dbl("y" + i), max);
            if (wo == null) {
                return error(206);
            }
            coords.add(obj("wo", wo));
            points.add(wo);
        }
        if (count < 2) {
            return error(204);
        }
        for (int i = 1; i < count; i++) {
            JsonObject a = points.get(i - 1), z = points.get(i);
            String line = "LINESTRING (" + a.get("closest_lon") + " " + a.get("closest_lat") + ", " + z.get("closest_lon") + " " + z.get("closest_lat") + ")";
            routes.add(obj("start", List.of(q.dbl("y" + (i - 1)), q.dbl("x" + (i - 1))), "startg", List.of(a.get("closest_lon"), a.get("closest_lat")),
                    "end", List.of(q.dbl("y" + i), q.dbl("x" + i)), "endg", List.of(z.get("closest_lon"), z.get("closest_lat")),
                    "raw", line, "reduced", line));
        }
        JsonArray speeds = new JsonArray();
        JsonArray defaults = s.data.getAsJsonArray("speeds");
        for (int type = 0; type < defaults.size(); type++) {
            int t = type;
            List<Store.Trace> traces = s.traces.values().stream().filter(x -> x.boatType == t && x.seconds > 0).toList();
            speeds.add(traces.isEmpty() ? defaults.get(type).getAsDouble()
                    : traces.stream().mapToInt(x -> x.distance).sum() / (double) traces.stream().mapToInt(x -> x.seconds).sum());
        }
        return ok("routes", routes, "coords", coords, "speeds", speeds);
    }
}
