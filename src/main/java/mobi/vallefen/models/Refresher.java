/*
 * Keeps the device and the server in step through static refresh jobs. Some methods upload local
 * data: the own position, trip summaries and their lines, notification changes, race logs, SOS
 * calls and their positions. Others download server data into the Sailing and Weather singletons
 * or the default Realm: other boats, weather, unread counts, user notes, reports and danger areas,
 * notices, regattas and purchases. Requests go through RestClient with JsonHttpResponseHandler
 * callbacks. Each callback opens and closes its own Realm instance and finds its rows by the lid
 * or uuid echoed back. Results reach the UI through EventBus events and MainActivity timer calls.
 */
package mobi.vallefen.models;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.turf.TurfTransformation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKTWriter;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import mobi.vallefen.MainActivity;
import mobi.vallefen.callbacks.LoadRegattasEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.LoadUsersToMapEvent;
import mobi.vallefen.callbacks.ProDateCallback;
import mobi.vallefen.callbacks.SessionExpiredEvent;
import mobi.vallefen.callbacks.ShowNoticesCountEvent;
import mobi.vallefen.callbacks.ShowNotificationsEvent;
import mobi.vallefen.callbacks.WeatherEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Notice;
import mobi.vallefen.models.objects.Notification;
import mobi.vallefen.models.objects.Regatta;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.TraceDataLineStats;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.objects.UserNote;
import mobi.vallefen.models.objects.UserReport;
import mobi.vallefen.models.objects.Weather;
import mobi.vallefen.models.objects.WeatherData;
import mobi.vallefen.models.realmObjects.RMEmergencyCall;
import mobi.vallefen.models.realmObjects.RMEmergencyLocations;
import mobi.vallefen.models.realmObjects.RMHistory;
import mobi.vallefen.models.realmObjects.RMHistoryLine;
import mobi.vallefen.models.realmObjects.RMHistoryWaterObject;
import mobi.vallefen.models.realmObjects.RMLocation;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMNotification;
import mobi.vallefen.models.realmObjects.RMRaceLocation;
import mobi.vallefen.models.realmObjects.RMWaterObject;
import mobi.vallefen.models.rest.Rest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static jobs with no fields of its own. All shared state lives in Sailing, Weather,
 * the passed SharedPreferences and the default Realm.
 */
public class Refresher {
    /**
     * Reports the own position to the location endpoint and ignores the reply. It then ages out
     * the fix: a fix older than five minutes clears currentLocation, currentHeading and
     * predLocation together, so later jobs that test currentLocation for null stop using it.
     */
    public static void location() {
        if (Sailing.getInstance().currentLocation != null) {
            Location loc = Sailing.getInstance().currentLocation;
            Calendar cal = Calendar.getInstance();
            // cal is now minus ten seconds, the cut-off the fix time is compared against before
            // anything is sent.
            cal.add(Calendar.SECOND, -10);
            Date locDate = new Date();
            locDate.setTime(loc.getTime());
            DateFormat sdf = Names.LOCATION_DATE_TIME_FORMAT;
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                if (sdf.parse(locDate.toString()).getTime() > cal.getTime().getTime()) {
                    // getAccuracy is the Android accuracy radius in metres, so a larger value
                    // means a less precise fix; fixes worse than MainActivity.H_ACCURACY are not
                    // sent.
                    if (loc.getAccuracy() <= MainActivity.H_ACCURACY) {
                        RequestParams params = new RequestParams();
                        if (Sailing.getInstance().currentLocation != null) {
                            // Key x carries latitude and key y longitude, the same order the other
                            // position requests in this class use.
                            params.put("x", Sailing.getInstance().currentLocation.getLatitude());
                            params.put("y", Sailing.getInstance().currentLocation.getLongitude());
                            params.put("speed", Sailing.getInstance().currentLocation.getSpeed());
                        }

                        // The callbacks add nothing to the library defaults, so a failed upload is
                        // not retried; the next call sends whatever fix is current then.
                        RestClient.get("location", params, new JsonHttpResponseHandler() {
                            public void onStart() {

                            }

                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }
                        });
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // drop the current location if it is older than 5 minutes
        if (Sailing.getInstance().currentLocation != null) {
            Location loc = Sailing.getInstance().currentLocation;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -5);
            // Example: at 12:00:00 the cut-off is 11:55:00; a fix stamped 11:54:59 clears all
            // three fields, while one stamped 11:55:01 keeps them.
            if (loc.getTime() < cal.getTime().getTime()) {
                Sailing.getInstance().currentLocation = null;
                Sailing.getInstance().currentHeading = null;
                Sailing.getInstance().predLocation = null;
            }
        }
    }

    // traces
    // generates aggregated data from traces, cuts stored trace lines every 3600 points
    public static void traces(SharedPreferences prefs) {

        // This instance serves the aggregation and both upload queries and is closed at the end of
        // the method; the upload callbacks open their own instances instead.
        Realm rm = Realm.getDefaultInstance();

        // finds all non-pause traces that aren't being synced
        RealmResults<RMLocationTimes> traces = rm.where(RMLocationTimes.class)
                .equalTo("isPause", false).equalTo("syncing", false)
                .sort("start", Sort.ASCENDING).findAll();

        // Every write for every trace, plus the orphan clean-up after the loop, happens in this
        // single transaction, which is committed once after the loop.
        rm.beginTransaction();

        // for every trace
        for (RMLocationTimes rmLocationTimes : traces) {

            // Open traces (end null) look for pauses up to now. Closed ones look up to one second
            // past their end, so a pause ending exactly at the trace end is still found.
            Date findPausesEnd = null;

            if (rmLocationTimes.realmGet$end() == null) {
                findPausesEnd = new Date();
            } else if (rmLocationTimes.realmGet$end() == null) {
                findPausesEnd = new Date();
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(rmLocationTimes.realmGet$end());
                c.add(Calendar.SECOND, 1);
                findPausesEnd = c.getTime();
            }

            // find all pauses in this trace
            RealmResults<RMLocationTimes> pauses = rm.where(RMLocationTimes.class)
                    .equalTo("isPause", true)
                    .greaterThanOrEqualTo("start", rmLocationTimes.realmGet$start())
                    .lessThanOrEqualTo("end", findPausesEnd)
                    .findAll();

            // find all locations in this trace
            Date findLocationsFrom = null;

            // The location window opens one second before the trace start and closes one second
            // after its end (or at now for an open trace), so points stamped exactly on either
            // boundary are picked up.
            Calendar c = Calendar.getInstance();
            c.setTime(rmLocationTimes.realmGet$start());
            c.add(Calendar.SECOND, -1);
            findLocationsFrom = c.getTime();

            Date findLocationsTo = null;

            if (rmLocationTimes.realmGet$end() == null) {
                findLocationsTo = new Date();
            } else if (rmLocationTimes.realmGet$end() == null) {
                findLocationsTo = new Date();
            } else {
                Calendar cF = Calendar.getInstance();
                cF.setTime(rmLocationTimes.realmGet$end());
                cF.add(Calendar.SECOND, 1);
                findLocationsTo = cF.getTime();
            }

            // This result is kept because, for a closed trace, exactly these rows are deleted at
            // the end of the iteration.
            RealmResults<RMLocation> locations = rm.where(RMLocation.class)
                    .greaterThanOrEqualTo("time", findLocationsFrom)
                    .lessThanOrEqualTo("time", findLocationsTo)
                    .sort("time", Sort.ASCENDING).findAll();

            // prepares remaining traces lines and stats
            ArrayList<LineString> traceLines = new ArrayList<>();
            // traceLines, traceLinesObject and traceLinesStats are parallel lists: index i of each
            // describes the same line, and they are only ever appended together.
            ArrayList<Integer> traceLinesObject = new ArrayList<>();
            ArrayList<TraceDataLineStats> traceLinesStats = new ArrayList<>();

            // basic data
            Double tripLength = 0.0;
            Double tripAvgSpeed = 0.0;
            Double tripMaxSpeed = 0.0;
            Integer tripMovingTime = 0;
            Date tripStartTime = rmLocationTimes.realmGet$start();
            Date tripEndTime = rmLocationTimes.realmGet$end() == null ? new Date() : rmLocationTimes.realmGet$end();
            // Boat type and name are read from the current preferences each time the trace is
            // aggregated. Re-aggregating an open trace after the user changes them writes the new
            // values onto the history.
            Integer tripType = prefs.getInt("boatType", 0);
            String boatName = prefs.getString("boatName", "");

            // the total pause time
            Integer pausesTime = 0;

            // cut points between which the new trace lines are formed
            ArrayList<Date> lineDates = new ArrayList<>();
            ArrayList<Coordinate> coords = new ArrayList<>();

            // adds all traces start/end times (start and end of the trip) and every pause start/end time
            lineDates.add(rmLocationTimes.realmGet$start());

            // Each pause adds its own seconds to pausesTime. Its start and end also become cut
            // points, so the points recorded during the pause fall into separate lines; a pause
            // with no end contributes only its start.
            for (RMLocationTimes pause : pauses) {

                // add length of pause to the total pause time
                pausesTime += pause.seconds();

                // add the datetime at which this pause started and ended
                lineDates.add(pause.realmGet$start());
                if (pause.realmGet$end() != null) {
                    lineDates.add(pause.realmGet$end());
                }
            }

            // for every location
            RMLocation loc1 = null;
            // lastCut counts locations since the last forced cut; a water-object cut does not
            // reset it.
            Integer lastCut = 0;

            for (RMLocation loc : locations) {

                if (loc1 != null) {
                    // The cut time is the first location in the new water object, and line
                    // intervals include their start but not their end, so that location opens the
                    // next line. Example: ids 5, 5, 7 at t1, t2, t3 add t3, giving the lines [..,
                    // t3) and [t3, ..).
                    if (!loc1.realmGet$idWaterObject().equals(loc.realmGet$idWaterObject())) {
                        // if this location's water object differs from the previous one, cut the trace
                        lineDates.add(loc.realmGet$time());
                    }
                }

                lastCut++;

                // The increment comes before the test, so lastCut runs 1 to 3601 and the cut fires
                // on the 3601st location since the previous reset; counting then restarts from 0.
                if (lastCut > 3600) {
                    // if last cutting was too long ago (there are too many points in the line; 1 cut every 3600 points)
                    lineDates.add(loc.realmGet$time());
                    lastCut = 0;
                }

                loc1 = loc;
            }

            // adds the trace end time as last divider
            lineDates.add(rmLocationTimes.realmGet$end() == null ? new Date() : rmLocationTimes.realmGet$end());

            // sort lineDates array in ASC order
            Collections.sort(lineDates, new Comparator<Date>() {
                // Ordering by millisecond value puts start, pause times, object changes and forced
                // cuts in time order. Equal dates stay as duplicates and form an empty interval,
                // which the size check below skips because no location can be at least t and below
                // t.
                @Override
                public int compare(Date o1, Date o2) {
                    return Long.compare(o1.getTime(), o2.getTime());
                }
            });

            // if there are at least 2 cut points
            if (lineDates.size() >= 2) {

                // for every slot between the trace lines, create a line
                for (int i = 0; i <= lineDates.size() - 2; i++) {

                    // Each interval is queried again from Realm over [lineDates[i],
                    // lineDates[i+1]). A point stamped on a cut belongs only to the later line,
                    // and a point exactly at the trip end, or inside the one-second lead-in before
                    // the start, falls in no line.
                    RealmResults<RMLocation> locations2 = rm.where(RMLocation.class)
                            .greaterThanOrEqualTo("time", lineDates.get(i))
                            .lessThan("time", lineDates.get(i + 1))
                            .sort("time", Sort.ASCENDING).findAll();

                    // add & save coordinates between these 2 points (2 cuts)
                    if (locations2.size() > 0) {

                        // line stats
                        TraceDataLineStats singleStats = new TraceDataLineStats();

                        // reset coordinates for this line
                        coords.clear();

                        // objectID ends as the last positive water object id seen in the interval,
                        // or 0 when none was positive. That value later decides whether the line
                        // is regular or pause-type.
                        Integer objectID = 0;

                        for (RMLocation loc2 : locations2) {
                            // JTS coordinates are (x, y), so longitude comes first; the distance
                            // loop below reads getY back as latitude and getX as longitude.
                            coords.add(new Coordinate(loc2.realmGet$longitude(), loc2.realmGet$latitude()));

                            // The three checks on idWaterObject > 0 mean points outside any water
                            // object never set objectID and never raise the trip or line maximum
                            // speed.
                            if (loc2.realmGet$idWaterObject() > 0) {
                                objectID = loc2.realmGet$idWaterObject();
                            }

                            // find max speed of this trip
                            if (loc2.realmGet$idWaterObject() > 0) {
                                if (tripMaxSpeed < loc2.realmGet$speed()) {
                                    tripMaxSpeed = loc2.realmGet$speed();
                                }
                            }

                            // find max speed of this line
                            if (loc2.realmGet$idWaterObject() > 0) {
                                if (singleStats.maxSpeed < loc2.realmGet$speed()) {
                                    singleStats.maxSpeed = loc2.realmGet$speed();
                                }
                            }
                        }

                        // store stats for this single line
                        singleStats.start = lineDates.get(i);
                        singleStats.end = lineDates.get(i + 1);
                        // Line duration spans the two cut points, not the first and last location.
                        // Example: cuts at 10:00:00 and 10:15:30 give 930 seconds even if the
                        // points stop at 10:14:00.
                        singleStats.seconds = (int) ((singleStats.end.getTime() - singleStats.start.getTime()) / 1000L);

                        // export line
                        GeometryFactory gf = new GeometryFactory();
                        LineString ls = null;

                        // if there are at least 2 points, create a line from them
                        if (coords.size() >= 2) {
                            Coordinate[] l = new Coordinate[coords.size()];
                            l = coords.toArray(l);

                            ls = gf.createLineString(l);
                        }

                        if (ls != null) {
                            traceLines.add(ls);
                            traceLinesObject.add(objectID);
                            traceLinesStats.add(singleStats);
                        }
                    }
                }
            }

            // for every trace line, calculate its stats (and set its type - regular or pause-type line)
            for (int i = 0; i <= traceLines.size() - 1; i++) {
                // if the line has an object reference (is not a pause line), calculate its distance
                if (traceLinesObject.get(i) != null) {
                    // Lines with objectID above 0 become type 0 and add their length to both the
                    // line and the trip. Lines with 0 or null become type 2, and their whole
                    // duration is added to pausesTime.
                    if (traceLinesObject.get(i) > 0) {

                        if (traceLines.get(i).getNumPoints() > 2) {
                            for (int j = 0; j <= traceLines.get(i).getNumPoints() - 2; j++) {

                                Point A = traceLines.get(i).getPointN(j);
                                Point B = traceLines.get(i).getPointN(j + 1);

                                Location a = new Location("");
                                a.setLatitude(A.getY());
                                a.setLongitude(A.getX());

                                Location b = new Location("");
                                b.setLatitude(B.getY());
                                b.setLongitude(B.getX());

                                // add distance between the line's point to the trip's distance
                                Double add = (double) a.distanceTo(b);
                                tripLength += add;

                                // add distance between the line's point to the line's distance
                                traceLinesStats.get(i).distance = traceLinesStats.get(i).distance + add;
                            }
                        }

                        // set line type (0 - regular)
                        traceLinesStats.get(i).type = 0;

                    } else {
                        traceLinesStats.get(i).type = 2;
                        pausesTime += traceLinesStats.get(i).seconds;
                    }
                } else {
                    traceLinesStats.get(i).type = 2;

                    // add the line's duration to the pause time
                    pausesTime += traceLinesStats.get(i).seconds;
                }
            }

            // adjust trip time (by removing pauses)
            tripMovingTime = rmLocationTimes.seconds() - pausesTime;

            // Moving time is floored at 0. Example: seconds() 600 with pausesTime 700 gives 0
            // rather than -100.
            if (tripMovingTime < 0) {
                tripMovingTime = 0;
            }

            // if the trip's moving time is > 0, calculate its average speed
            if (tripMovingTime > 0) {
                // Metres over seconds gives metres per second: 3600 m over 1200 s is 3.0. With
                // zero moving time the average stays 0.0 and no division happens.
                tripAvgSpeed = tripLength / tripMovingTime;
            }

            // find or insert history parent object
            RMHistory history = new RMHistory();
            // A fresh random lid is made on every run. It survives only when no history with the
            // same start time already exists.
            history.realmSet$lid(UUID.randomUUID().toString());
            history.realmSet$id(0);
            history.realmSet$distance(tripLength);
            history.realmSet$avgSpeed(tripAvgSpeed);
            history.realmSet$maxSpeed(tripMaxSpeed);
            history.realmSet$start(tripStartTime);
            history.realmSet$end(tripEndTime);
            history.realmSet$seconds(tripMovingTime);
            history.realmSet$pausesSeconds(pausesTime);
            history.realmSet$boatType(tripType);
            history.realmSet$boatName(boatName);
            history.realmSet$synced(false);

            // find if this history object already exists in databae
            RealmResults<RMHistory> history1 = rm.where(RMHistory.class)
                    .equalTo("start", tripStartTime).findAll();
            if (history1.size() > 0) {
                history = history1.get(0);

                history.realmSet$distance(tripLength);
                history.realmSet$avgSpeed(tripAvgSpeed);
                history.realmSet$maxSpeed(tripMaxSpeed);
                history.realmSet$end(tripEndTime);
                history.realmSet$seconds(tripMovingTime);
                history.realmSet$pausesSeconds(pausesTime);
                history.realmSet$boatType(tripType);
                history.realmSet$boatName(boatName);
                history.realmSet$synced(false);

                rm.insertOrUpdate(history);
            } else {
                rm.insertOrUpdate(history);
            }

            // delete previous lines
            RealmResults<RMHistoryLine> old = rm.where(RMHistoryLine.class)
                    .equalTo("history.lid", history.realmGet$lid()).findAll();

            old.deleteAllFromRealm();

            // add new trip's lines
            if (traceLines.size() > 0) {
                for (int i = 0; i <= traceLines.size() - 1; i++) {
                    RMHistoryLine line1 = new RMHistoryLine();
                    line1.realmSet$history(history);
                    // Geometry is stored as WKT text; the same string is later posted as the line
                    // parameter to trace_lines.
                    line1.realmSet$line((new WKTWriter()).write(traceLines.get(i)));
                    line1.realmSet$distance(traceLinesStats.get(i).distance);
                    line1.realmSet$maxSpeed(traceLinesStats.get(i).maxSpeed);
                    line1.realmSet$start(traceLinesStats.get(i).start);
                    line1.realmSet$end(traceLinesStats.get(i).end);
                    line1.realmSet$seconds(traceLinesStats.get(i).seconds);
                    line1.realmSet$type(traceLinesStats.get(i).type);
                    line1.realmSet$synced(false);
                    rm.insertOrUpdate(line1);
                }
            }

            // delete previous trip's water objects
            RealmResults<RMHistoryWaterObject> old2 = rm.where(RMHistoryWaterObject.class)
                    .equalTo("history.lid", history.realmGet$lid())
                    .findAll();

            old2.deleteAllFromRealm();

            // add water objects
            ArrayList<Integer> waterObjects = new ArrayList<>();
            // Ids are de-duplicated in first-seen order. The 0 id of pause-type lines is kept like
            // any other, and an id with no RMWaterObject row gets an empty name.
            for (Integer id : traceLinesObject) {
                if (!waterObjects.contains(id)) {
                    waterObjects.add(id);
                }
            }

            for (Integer obj : waterObjects) {
                RealmResults<RMWaterObject> objs = rm.where(RMWaterObject.class).equalTo("id", obj).findAll();

                String objName = "";

                if (objs.size() > 0) {
                    objName = objs.get(0).realmGet$name();
                }

                RMHistoryWaterObject wo = new RMHistoryWaterObject();
                wo.realmSet$history(history);
                wo.realmSet$idWaterObject(obj);
                wo.realmSet$waterObject(objName);

                rm.insertOrUpdate(wo);
            }

            // if the trace has an end time set, close the trip and remove its source data
            if (rmLocationTimes.realmGet$end() != null) {
                // mark trip as closed
                history.realmSet$closed(true);
                // closed gates the trace_lines upload below: lines are only sent for closed
                // histories.
                rm.insertOrUpdate(history);

                // trip has been recalculated and is closed – remove its locations & times from database
                rmLocationTimes.deleteFromRealm();
                // The trace, its pauses and its locations are deleted together, so no later run
                // can find this trip again and its history is final. Open traces keep their source
                // rows and are recomputed on each call.
                pauses.deleteAllFromRealm();
                locations.deleteAllFromRealm();
            }
        }

        // Removes lines and water-object links whose history link is null, so none is ever
        // uploaded without a parent.
        RealmResults<RMHistoryLine> removeLines = rm.where(RMHistoryLine.class).isNull("history").findAll();
        removeLines.deleteAllFromRealm();

        RealmResults<RMHistoryWaterObject> removeObjects = rm.where(RMHistoryWaterObject.class).isNull("history").findAll();
        removeObjects.deleteAllFromRealm();

        rm.commitTransaction();

        // sync history
        RealmResults<RMHistory> notSyncedHistory = rm.where(RMHistory.class)
                .equalTo("synced", false)
                .sort("start", Sort.ASCENDING)
                .findAll();

        // Each unsynced history is posted on its own. Speeds go as integer tenths and distance as
        // whole metres: avgSpeed 3.47 becomes 34 and distance 1523.8 becomes 1523.
        if (notSyncedHistory.size() > 0) {
            for (RMHistory h : notSyncedHistory) {
                RequestParams data = new RequestParams();
                data.put("lid", h.realmGet$lid());
                data.put("id", h.realmGet$id());
                data.put("avgSpeed", (int) (h.realmGet$avgSpeed() * 10));
                data.put("maxSpeed", (int) (h.realmGet$maxSpeed() * 10));
                data.put("start", h.realmGet$start());
                data.put("end", h.realmGet$end());
                data.put("seconds", h.realmGet$seconds());
                data.put("pausesSeconds", h.realmGet$pausesSeconds().intValue());
                data.put("distance", h.realmGet$distance().intValue());
                data.put("boatType", h.realmGet$boatType());
                data.put("boatName", h.realmGet$boatName());
                data.put("closed", h.realmGet$closed() ? 1 : 0);

                // The history's water object ids are joined into a comma list, for example 12, 0
                // and 45 become "12,0,45"; the wos key is left out when there are none.
                ArrayList<String> wOS = new ArrayList<>();
                StringBuilder wOSString = new StringBuilder();
                RealmResults<RMHistoryWaterObject> wOsRM = rm.where(RMHistoryWaterObject.class)
                        .equalTo("history.lid", h.realmGet$lid()).findAll();
                if (wOsRM.size() > 0) {
                    for (RMHistoryWaterObject ws : wOsRM) {
                        wOS.add(Integer.toString(ws.realmGet$idWaterObject()));
                    }

                    for (int i = 0; i < wOS.size(); i++) {
                        if (i < wOS.size() - 1) {
                            wOSString.append(wOS.get(i)).append(",");
                        } else {
                            wOSString.append(wOS.get(i));
                        }
                    }

                    data.add("wos", String.valueOf(wOSString));
                }

                // ver is the stored appVersion with "A" in front, or just "A" when none is stored.
                data.add("ver", "A" + prefs.getString("appVersion", ""));

                if (!h.realmGet$synced()) {
                    RestClient.post("trace_data", data, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // trace data wait
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The callback opens its own Realm instance rather than using rm,
                            // which traces closes before it returns. It finds the history by the
                            // lid the server echoes back.
                            try {
                                if (statusCode == 200 && Boolean.valueOf(response.getBoolean("result"))) {
                                    int id = Integer.parseInt(response.getString("id"));
                                    // Only a positive server id marks the trip synced. That id is
                                    // what trace_lines sends as hid, so the lines of this trip
                                    // wait until this step succeeds.
                                    if (id > 0) {
                                        String lid = response.getString("lid");

                                        // update trip in database (save ID given by server)
                                        Realm rm = Realm.getDefaultInstance();
                                        rm.beginTransaction();

                                        RealmResults<RMHistory> his = rm.where(RMHistory.class)
                                                .equalTo("lid", lid)
                                                .findAll();

                                        if (his.size() > 0) {
                                            his.get(0).realmSet$id(id);
                                            his.get(0).realmSet$synced(true);
                                            rm.insertOrUpdate(his.get(0));
                                        }

                                        rm.commitTransaction();
                                        rm.close();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRetry(int retryNo) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // ignored; the trip stays unsynced and is sent again on the next run
                        }
                    });
                }
            }
        }

        // sync trip lines
        RealmResults<RMHistoryLine> notSyncedLines = rm.where(RMHistoryLine.class)
                .equalTo("synced", false)
                .findAll();

        if (notSyncedLines.size() > 0) {
            for (RMHistoryLine x : notSyncedLines) {
                RMHistory my_trip = x.realmGet$history();
                // A line is sent only when its history exists, has a positive server id and is
                // closed. Lines of open trips, or of trips the server has not yet accepted, stay
                // queued for a later run.
                if (my_trip != null && !x.realmGet$synced() && my_trip.realmGet$id() != null && my_trip.realmGet$id() > 0 && my_trip.realmGet$closed()) {
                    RequestParams params = new RequestParams();

                    params.put("hid", my_trip.realmGet$id());
                    params.put("lid", x.realmGet$lid());
                    params.put("line", x.realmGet$line());
                    params.put("distance", x.realmGet$distance().intValue());
                    // maxSpeed is sent in tenths and distance in whole metres, as for histories:
                    // 2.56 m/s becomes 25.
                    params.put("maxSpeed", (int) (x.realmGet$maxSpeed() * 10));
                    params.put("start", x.realmGet$start());
                    params.put("end", x.realmGet$end());
                    params.put("seconds", x.realmGet$seconds());
                    params.put("type", x.realmGet$type());

                    RestClient.post("trace_lines", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // trace lines wait
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (statusCode == 200 && Boolean.valueOf(response.getBoolean("result"))) {
                                    // The line is matched by the lid echoed back. A reply without
                                    // result true leaves it unsynced, so the next run sends it
                                    // again.
                                    String lid = response.getString("lid");

                                    // mark the line as synced in database
                                    Realm rm = Realm.getDefaultInstance();
                                    rm.beginTransaction();

                                    RealmResults<RMHistoryLine> line = rm.where(RMHistoryLine.class)
                                            .equalTo("lid", lid)
                                            .findAll();

                                    if (line.size() > 0) {

                                        line.get(0).realmSet$synced(true);
                                        rm.insertOrUpdate(line.get(0));
                                    }

                                    rm.commitTransaction();
                                    rm.close();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRetry(int retryNo) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // ignored; the line stays unsynced and is sent again on the next run
                        }
                    });
                }
            }
        }


        rm.close();
    }

    // get other users' positions
    public static void locations(boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            RequestParams params = new RequestParams();

            if (Sailing.getInstance().currentLocation != null) {
                params.put("x", Sailing.getInstance().currentLocation.getLatitude());
                params.put("y", Sailing.getInstance().currentLocation.getLongitude());
                params.put("speed", Sailing.getInstance().currentLocation.getSpeed());
            }

            // Example: fullLocationsInterval 60 and locationsInterval 5 give full = 12.
            // refreshingI 0 is a full request (reset to 0, then counted to 1), 1 to 11 are
            // bounds-only, and 12 is full again. When the full interval is not above the regular
            // one, ceil gives 1 and every call is full.
            int full = (int) Math.ceil((double) Sailing.getInstance().fullLocationsInterval / Sailing.getInstance().locationsInterval);
            boolean full_i = Sailing.getInstance().refreshingI % full == 0;

            boolean putBounds = false;

            if (full_i) {
                putBounds = true;

                // Reset before the increment below, so the cycle restarts at 1 after each full
                // request.
                Sailing.getInstance().refreshingI = 0;

            } else {
                if (Sailing.getInstance().mapSW != null && Sailing.getInstance().mapNE != null && Sailing.getInstance().mapNW != null && Sailing.getInstance().mapSE != null && Sailing.getInstance().mapZoom != null) {
                    LatLng sw = Sailing.getInstance().mapSW;
                    LatLng ne = Sailing.getInstance().mapNE;
                    LatLng nw = Sailing.getInstance().mapNW;
                    LatLng se = Sailing.getInstance().mapSE;

                    // set bounds data
                    if (Sailing.getInstance().mapZoom > 12) {

                        params.put("neb", ne.getLatitude());
                        params.put("nel", ne.getLongitude());
                        params.put("swb", sw.getLatitude());
                        params.put("swl", sw.getLongitude());
                        params.put("nwb", nw.getLatitude());
                        params.put("nwl", nw.getLongitude());
                        params.put("seb", se.getLatitude());
                        params.put("sel", se.getLongitude());

                        putBounds = true;
                    }
                }
            }

            // count this refresh
            Sailing.getInstance().refreshingI = Sailing.getInstance().refreshingI + 1;

            if (putBounds) {

                RestClient.get("locations", params, new JsonHttpResponseHandler() {
                    public void onStart() {

                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A success callback with a status other than 200 does nothing, not even
                        // the staleness check.
                        if (statusCode == 200) {
                            try {
                                if (response.getBoolean("result")) {

                                    // if the server answered for the map bounds only
                                    if (response.has("bounds") && response.getBoolean("bounds")) {
                                        // update only received users' data
                                        Gson gson = new Gson();

                                        JSONArray users = response.getJSONArray("users");

                                        if (users.length() > 0) {
                                            // save geometry from JSON object
                                            for (int i = 0; i < users.length(); i++) {
                                                JSONObject userData = users.getJSONObject(i);

                                                // load all other location data
                                                User user = gson.fromJson(String.valueOf(userData), User.class);
                                                // Gson leaves idBoatType null when the field is
                                                // absent, and 0 is put in its place.
                                                if (user.idBoatType == null) {
                                                    user.idBoatType = 0;
                                                }

                                                // set location, distance, speed and trace
                                                if (userData.has("location")) {
                                                    user.setLocation(userData.getString("location"));
                                                }
                                                // JSON null reads back from getString as the text
                                                // "null", so that text is tested before getInt or
                                                // setTrace is used.
                                                if (userData.has("distance") && !userData.getString("distance").equals("null")) {
                                                    user.setDistance(userData.getInt("distance"));
                                                }
                                                if (userData.has("speed") && !userData.getString("speed").equals("null")) {
                                                    user.setSpeed(userData.getInt("speed"));
                                                }
                                                if (userData.has("trace") && !userData.getString("trace").equals("null")) {
                                                    user.setTrace(userData.getString("trace"));
                                                }

                                                // check if user is in regatta
                                                if (userData.has("idRace") && userData.getString("idRace").equals("null") == false) {
                                                    // inRegatta is set only when idRace is present and
                                                    // not null; otherwise it keeps the value Gson
                                                    // produced.
                                                    user.inRegatta = userData.getInt("idRace") > 0;
                                                }

                                                // replace the stored user with the same id
                                                for (int j = 0; j < Sailing.getInstance().users.size(); j++) {
                                                    if (Sailing.getInstance().users.get(j).id == user.id) {
                                                        Sailing.getInstance().users.set(j, user);
                                                    }
                                                }
                                            }
                                        }

                                    } else { // will update all users on map
                                        // clear old locations
                                        Sailing.getInstance().users.clear();

                                        Gson gson = new Gson();

                                        JSONArray users = response.getJSONArray("users");

                                        if (users.length() > 0) {
                                            // save geometry from JSON object
                                            for (int i = 0; i < users.length(); i++) {
                                                JSONObject userData = users.getJSONObject(i);

                                                // load all other location data
                                                User user = gson.fromJson(String.valueOf(userData), User.class);
                                                if (user.idBoatType == null) {
                                                    user.idBoatType = 0;
                                                }

                                                // set location, distance, speed and trace
                                                if (userData.has("location")) {
                                                    user.setLocation(userData.getString("location"));
                                                }
                                                if (userData.has("distance") && !userData.getString("distance").equals("null")) {
                                                    user.setDistance(userData.getInt("distance"));
                                                }
                                                if (userData.has("speed") && !userData.getString("speed").equals("null")) {
                                                    user.setSpeed(userData.getInt("speed"));
                                                }
                                                if (userData.has("trace") && !userData.getString("trace").equals("null")) {
                                                    user.setTrace(userData.getString("trace"));
                                                }

                                                if (userData.has("idRace") && userData.getString("idRace").equals("null") == false) {
                                                    user.inRegatta = userData.getInt("idRace") > 0;
                                                }

                                                Sailing.getInstance().users.add(user);
                                            }
                                        }
                                    }

                                    if (response.has("li")) {
                                        // get auto-refresh intervals
                                        int sync = response.getInt("li");
                                        // li is taken only in 1 to 60 and fli only in 1 to 300.
                                        // Both feed the full calculation above, and li also
                                        // retimes the location timer.
                                        if (sync >= 1 && sync <= 60) {
                                            MainActivity.updateTimerInterval("location", sync);
                                            Sailing.getInstance().locationsInterval = sync;
                                        }
                                    }

                                    if (response.has("fli")) {
                                        int sync = response.getInt("fli");
                                        if (sync >= 1 && sync <= 300) {
                                            Sailing.getInstance().fullLocationsInterval = sync;
                                        }
                                    }

                                    // save the MOPR value from the response
                                    if (response.has("m") && response.getInt("m") > 0) {
                                        Sailing.getInstance().mopr = response.getInt("m");
                                    } else {
                                        Sailing.getInstance().mopr = 0;
                                    }

                                    // process emergency calls from locations API
                                    if (response.has("es") && !response.getString("es").equals("false")) {
                                        JSONArray calls = response.getJSONArray("es");

                                        for (int i = 0; i < calls.length(); i++) {
                                            // found emergency call, set user in emergency
                                            JSONObject sos = calls.getJSONObject(i);

                                            for (int j = 0; j < Sailing.getInstance().users.size(); j++) {
                                                if (Sailing.getInstance().users.get(j).id == sos.getInt("idUser")) {
                                                    Sailing.getInstance().users.get(j).inEmergency = true;

                                                    // save call metadata
                                                    Calendar c = Calendar.getInstance();
                                                    c.setTime(new Date());
                                                    c.add(Calendar.SECOND, -sos.getInt("lls"));

                                                    Sailing.getInstance().users.get(j).locationTime = c.getTime();

                                                    Calendar c1 = Calendar.getInstance();
                                                    c1.setTime(new Date());
                                                    c1.add(Calendar.SECOND, -sos.getInt("s"));

                                                    Sailing.getInstance().users.get(j).emergencyTime = c1.getTime();

                                                    // save call location
                                                    GeometryFactory gf = new GeometryFactory();
                                                    Sailing.getInstance().users.get(j).emergencyLocation = gf.createPoint(new Coordinate(sos.getDouble("longitude"), sos.getDouble("latitude")));

                                                    // save call trail
                                                    if (!sos.getString("trail").equals("null")) {
                                                        // The trail arrives as Base64 text of WKB bytes
                                                        // (flag 0 is Base64.DEFAULT). A parse error leaves
                                                        // the user's previous trail in place.
                                                        byte[] s = Base64.decode(sos.getString("trail"), 0);

                                                        WKBReader r = new WKBReader();
                                                        try {
                                                            Geometry g = r.read(s);

                                                            Sailing.getInstance().users.get(j).emergencyTrail = (LineString) g;
                                                        } catch (com.vividsolutions.jts.io.ParseException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // set date of users update
                                    Sailing.getInstance().usersUpdate = new Date();

                                    // update map
                                    EventBus.getDefault().post(new LoadUsersToMapEvent(true));

                                } else {
                                    // On result false, error code 102 posts SessionExpiredEvent;
                                    // other codes only lead to the staleness check below.
                                    JSONObject error = response.getJSONObject("error");
                                    if (error.has("code")) {
                                        if (error.getInt("code") == 102) {
                                            EventBus.getDefault().post(new SessionExpiredEvent());
                                        }
                                    }

                                    // if users weren't updated over the last 5 minutes, remove all users from map
                                    if (Sailing.getInstance().usersUpdate != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.add(Calendar.MINUTE, -5);
                                        Date checkDate = c.getTime();

                                        if (Sailing.getInstance().usersUpdate.getTime() < checkDate.getTime()) {
                                            // clear users
                                            Sailing.getInstance().users.clear();

                                            // update map
                                            EventBus.getDefault().post(new LoadUsersToMapEvent(true));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // if posting location wasn't successful, remove all users from map
                                if (Sailing.getInstance().usersUpdate != null) {
                                    Calendar c = Calendar.getInstance();
                                    c.add(Calendar.MINUTE, -5);
                                    Date checkDate = c.getTime();

                                    if (Sailing.getInstance().usersUpdate.getTime() < checkDate.getTime()) {
                                        // clear users
                                        Sailing.getInstance().users.clear();

                                        // update map
                                        EventBus.getDefault().post(new LoadUsersToMapEvent(true));
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        // if posting location wasn't successful, remove all users from map
                        if (Sailing.getInstance().usersUpdate != null) {
                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.MINUTE, -5);
                            Date checkDate = c.getTime();

                            if (Sailing.getInstance().usersUpdate.getTime() < checkDate.getTime()) {
                                // clear users
                                Sailing.getInstance().users.clear();

                                // update map
                                EventBus.getDefault().post(new LoadUsersToMapEvent(true));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
            }
        }
    }

    // waterObjects update
    public static void waterObjectsUpdate(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            if (Sailing.getInstance().currentLocation == null) {
                // location isn't set
                MainActivity.callbackBad("waterObjects");
            } else {
                Rest.waterObjectsSync(prefs);

                MainActivity.callbackFine("waterObjects");
            }
        }
    }

    // map update
    public static void mapUpdate(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            Rest.mapDataSync(prefs);
            Rest.poisSync(prefs);
            Rest.eventsSync(prefs);

            MainActivity.callbackFine("mapUpdate");
        }
    }

    // weather
    public static void weather(boolean dontCheckTimeEtcToDevMode) {
        if (dontCheckTimeEtcToDevMode) {
            // if last weather update was less than 8min ago, do not update it
            if (Weather.getInstance().lastUpdate != null) {
                Calendar lastUpdate = Calendar.getInstance();
                lastUpdate.setTime(Weather.getInstance().lastUpdate);

                lastUpdate.add(Calendar.MINUTE, 8);
                Calendar diff = Calendar.getInstance();

                // lastUpdate plus eight minutes is compared with now. Example: a last update at
                // 10:00 and now at 10:05 gives 10:08 > 10:05, so the call returns; at 10:09 it
                // proceeds.
                if (lastUpdate.getTime().getTime() > diff.getTime().getTime()) {
                    return;
                }
            }

            RequestParams params = new RequestParams();
            // Without a position no request is made and lastUpdate is untouched, so the next call
            // tries again.
            if (Sailing.getInstance().currentLocation != null) {
                params.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
                params.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));

                RestClient.get("weather", params, new JsonHttpResponseHandler() {
                    public void onStart() {
                        // started
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (statusCode == 200 && Boolean.valueOf(response.getBoolean("result"))) {

                                Gson mGson = new Gson();

                                // Current weather and forecast are reset before parsing, so a
                                // reply without key "1" or "3" leaves that part empty rather than
                                // stale. A JSON error partway leaves them partly filled with
                                // lastUpdate unchanged.
                                Weather.getInstance().currentWeather = new WeatherData();
                                Weather.getInstance().forecastHourly.clear();

                                JSONObject weather = response.getJSONObject("weather");

                                if (weather.has("1")) {
                                    JSONArray c = weather.getJSONArray("1");

                                    // Only the first element under key "1" is used. Gson fills the
                                    // fields it can, then the named fields are set explicitly from
                                    // their raw strings.
                                    Weather.getInstance().currentWeather = mGson.fromJson(String.valueOf(c.get(0)), WeatherData.class);

                                    JSONObject e = c.getJSONObject(0);

                                    Weather.getInstance().currentWeather.setWind(e.getString("wind"));
                                    Weather.getInstance().currentWeather.setTemperature(e.getString("temperature"));
                                    Weather.getInstance().currentWeather.setTemperatureLow(e.getString("temperatureLow"));
                                    Weather.getInstance().currentWeather.setRain(e.getString("rain"));
                                    Weather.getInstance().currentWeather.setSnow(e.getString("snow"));
                                    Weather.getInstance().currentWeather.setDate(e.getString("date"));
                                }

                                if (weather.has("3")) {
                                    JSONArray forecast = weather.getJSONArray("3");

                                    for (int i = 0; i < forecast.length(); i++) {
                                        JSONObject forecastObj = forecast.getJSONObject(i);

                                        WeatherData wData = mGson.fromJson(String.valueOf(forecastObj), WeatherData.class);

                                        wData.setWind(forecastObj.getString("wind"));
                                        wData.setTemperature(forecastObj.getString("temperature"));
                                        wData.setTemperatureLow(forecastObj.getString("temperatureLow"));
                                        wData.setRain(forecastObj.getString("rain"));
                                        wData.setSnow(forecastObj.getString("snow"));
                                        wData.setDate(forecastObj.getString("date"));

                                        Weather.getInstance().forecastHourly.add(wData);
                                    }
                                }

                                // lastUpdate is set only after a full parse; the eight-minute
                                // check reads it, so failed fetches are retried on the next call.
                                Weather.getInstance().lastUpdate = new Date();

                                // update view
                                EventBus.getDefault().post(new WeatherEvent(true));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                    }
                });
            }
        }
    }

    // messages
    public static void messages(SharedPreferences prefs, boolean dontCheckTimeEtcToDevMode) {
        if (dontCheckTimeEtcToDevMode) {
            RequestParams messages = new RequestParams();

            RestClient.get("unread_messages", messages, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (statusCode == 200 && Boolean.valueOf(response.getBoolean("result"))) {

                            JSONObject unread = response.getJSONObject("unread");
                            int messagesCount = unread.getInt("users");

                            prefs.edit().putInt("messagesCount", messagesCount).apply();

                            Sailing.getInstance().unreadMessages = messagesCount;

                            EventBus.getDefault().post(new ShowNoticesCountEvent());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    // user driven data
    public static void userDrivenData(boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            RequestParams dataP = new RequestParams();

            RestClient.get("user_driven_data", dataP, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (statusCode == 200 && response.getBoolean("result")) {
                            // get user driven data
                            Gson g = new Gson();

                            Sailing.getInstance().userNotes.clear();

                            if (response.has("notes") && !response.getString("notes").equals("null") && !response.getString("notes").equals("[]")) {
                                JSONArray dataU = response.getJSONArray("notes");

                                for (int i = 0; i < dataU.length(); i++) {
                                    JSONObject a = dataU.getJSONObject(i);
                                    UserNote object = g.fromJson(String.valueOf(a), UserNote.class);

                                    // save geometry from JSON object
                                    if (object.latitude != null && object.longitude != null) {
                                        // Point geometry is built only when both coordinates came
                                        // through; longitude is the JTS x.
                                        GeometryFactory gf = new GeometryFactory();
                                        object.location = gf.createPoint(new Coordinate(object.longitude, object.latitude));
                                    }

                                    Sailing.getInstance().userNotes.add(object);
                                }
                            }

                            Sailing.getInstance().userReports.clear();

                            if (response.has("reports") && !response.getString("reports").equals("null") && !response.getString("reports").equals("[]")) {
                                JSONArray dataU = response.getJSONArray("reports");

                                for (int i = 0; i < dataU.length(); i++) {
                                    JSONObject a = dataU.getJSONObject(i);
                                    UserReport object = g.fromJson(String.valueOf(a), UserReport.class);

                                    // save geometry from JSON object
                                    if (object.latitude != null && object.longitude != null) {
                                        GeometryFactory gf = new GeometryFactory();
                                        object.location = gf.createPoint(new Coordinate(object.longitude, object.latitude));
                                    }

                                    Sailing.getInstance().userReports.add(object);
                                }
                            }

                            Sailing.getInstance().userDangerAreas.clear();

                            if (response.has("areas") && !response.getString("areas").equals("null") && !response.getString("areas").equals("[]")) {
                                JSONArray dataU = response.getJSONArray("areas");

                                for (int i = 0; i < dataU.length(); i++) {
                                    JSONObject a = dataU.getJSONObject(i);
                                    UserDangerArea object = g.fromJson(String.valueOf(a), UserDangerArea.class);

                                    // save location and danger circle geometry
                                    if (object.latitude != null && object.longitude != null) {
                                        GeometryFactory gf = new GeometryFactory();
                                        object.location = gf.createPoint(new Coordinate(object.longitude, object.latitude));

                                        // TurfTransformation.circle builds a 50-step polygon
                                        // around the point in metres, with radius divided by 10:
                                        // radius 1500 gives a 150 m circle. The shape is kept in
                                        // Mapbox form and also converted to JTS by
                                        // Pop.mapBoxPolygonToJTSPolygon.
                                        com.mapbox.geojson.Polygon circle = TurfTransformation.circle(com.mapbox.geojson.Point.fromLngLat(object.longitude, object.latitude), object.radius / 10.0, 50, "meters");
                                        object.circleMapBox = circle;
                                        com.vividsolutions.jts.geom.Polygon circleP = Pop.mapBoxPolygonToJTSPolygon(circle);
                                        object.circle = circleP;
                                    }

                                    if (a.has("addDate")) {
                                        String addDate = a.getString("addDate");
                                        if (!addDate.equals("null")) {
                                            // addDate is parsed with SIMPLE_DATE_TIME_FORMAT. A
                                            // ParseException here lands in the catch-all below and
                                            // ends the whole update.
                                            object.addDate = Names.SIMPLE_DATE_TIME_FORMAT.parse(addDate);
                                        }
                                    }

                                    Sailing.getInstance().userDangerAreas.add(object);
                                }
                            }


                            // Both map layers are refreshed before the timestamp is set; the
                            // timestamp records the last complete update.
                            EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));
                            EventBus.getDefault().post(new LoadToMapEvent("usersDangerAreas"));

                            Sailing.getInstance().usersDrivenDataUpdate = new Date();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    // notifications
    public static void notifications(final SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        RequestParams message = new RequestParams();

        // add params (sys 2, unseen only, types up to 8)
        message.put("sys", 2);
        message.put("seen", 0);
        message.put("max_type", 8);

        if (Sailing.getInstance().currentLocation != null) {
            Location l = Sailing.getInstance().currentLocation;

            message.put("x", l.getLatitude());
            message.put("y", l.getLongitude());
        }

        RestClient.get("notices", message, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // waiting for notices
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200 && response.getBoolean("result")) {

                        // All three lists are cleared on every successful reply, before anything
                        // is parsed.
                        Sailing.getInstance().noticesImp.clear();
                        Sailing.getInstance().noticesNew.clear();
                        Sailing.getInstance().noticesOld.clear();

                        // An empty answer arrives as the text [] rather than an object; the
                        // cleared lists then stay empty and no ShowNoticesCountEvent is posted.
                        if (!response.getString("notices").equals("[]")) {

                            // get messages
                            Gson mGson = new Gson();

                            JSONObject notices = response.getJSONObject("notices");

                            // important
                            if (!notices.getString("important").equals("[]")) {
                                JSONArray n2 = notices.getJSONArray("important");

                                for (int i = 0; i < n2.length(); i++) {
                                    JSONObject n3 = n2.getJSONObject(i);

                                    Notice or = mGson.fromJson(String.valueOf(n3), Notice.class);
                                    // sendTime and the coordinates are applied through the Notice
                                    // setters from their raw strings after Gson has filled the
                                    // rest.
                                    or.setTime(n3.getString("sendTime"));
                                    or.setLocation(n3.getString("latitude"), n3.getString("longitude"));

                                    Sailing.getInstance().noticesImp.add(or);
                                }
                            }

                            // new
                            if (!notices.getString("new").equals("[]")) {
                                JSONArray n2 = notices.getJSONArray("new");

                                for (int i = 0; i < n2.length(); i++) {
                                    JSONObject n3 = n2.getJSONObject(i);

                                    Notice or = mGson.fromJson(String.valueOf(n3), Notice.class);
                                    or.setTime(n3.getString("sendTime"));
                                    or.setLocation(n3.getString("latitude"), n3.getString("longitude"));

                                    Sailing.getInstance().noticesNew.add(or);
                                }
                            }

                            // seen
                            if (!notices.getString("seen").equals("[]")) {
                                JSONArray n2 = notices.getJSONArray("seen");

                                for (int i = 0; i < n2.length(); i++) {
                                    JSONObject n3 = n2.getJSONObject(i);

                                    Notice or = mGson.fromJson(String.valueOf(n3), Notice.class);
                                    or.setTime(n3.getString("sendTime"));
                                    or.setLocation(n3.getString("latitude"), n3.getString("longitude"));

                                    Sailing.getInstance().noticesOld.add(or);
                                }
                            }

                            EventBus.getDefault().post(new ShowNoticesCountEvent());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // reset this timer's date
                MainActivity.updateTimerDate("notifications", null);

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // reset this timer's date
                MainActivity.updateTimerDate("notifications", null);

                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });

        // The cut-off is now minus two days: at 12:00, rows timed before 12:00 two days earlier
        // are deleted.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -2);

        Realm rm = Realm.getDefaultInstance();
        rm.beginTransaction();

        // clean up notifications
        RealmResults<RMNotification> old = rm.where(RMNotification.class)
                .lessThan("time", c.getTime()).findAll();
        old.deleteAllFromRealm();

        rm.commitTransaction();

        rm.close();
    }

    // old notifications
    public static void notifications_old(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            RequestParams messages = new RequestParams();
            messages.put("get", true);
            messages.put("from", 0);

            // if a max ID is stored, only get notifications after it
            int mid = prefs.getInt("notificationsMaxId", 0);
            if (mid > 0) {
                messages.put("from", mid);
            }

            // get messages
            RestClient.post("notifications", messages, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (statusCode == 200 && response.getBoolean("result")) {
                            // maxId starts from the id sent as from and only grows. It is saved
                            // after the loop even when nothing arrived, and a notification whose
                            // sendTime is null or unparsable does not raise it.
                            int maxId = mid;

                            if (maxId <= 0) {
                                maxId = 0;
                            }

                            // get notifications from JSON array
                            Gson gson = new Gson();

                            // get all messages
                            JSONArray notifications = response.getJSONArray("notifications");

                            if (notifications.length() > 0) {
                                for (int i = 0; i < notifications.length(); i++) {
                                    // get notification
                                    JSONObject element = notifications.getJSONObject(i);

                                    // get current notification
                                    Notification notification = gson.fromJson(String.valueOf(element), Notification.class);

                                    String stringT = element.getString("sendTime");

                                    if (!stringT.equals("null")) {
                                        DateFormat sdf = Names.SIMPLE_DATE_TIME_FORMAT;

                                        try {
                                            Date date = sdf.parse(stringT);

                                            // time and trueTime both start as the server send
                                            // time; a new row then has time replaced by the local
                                            // receipt time while trueTime keeps the send time.
                                            notification.time = date;
                                            notification.trueTime = notification.time;

                                            maxId = Math.max(maxId, notification.id);

                                            Realm rm = Realm.getDefaultInstance();
                                            RealmResults<RMNotification> rmms = rm.where(RMNotification.class)
                                                    .equalTo("id", notification.id)
                                                    .findAll();

                                            // A notification not yet stored is inserted with time
                                            // set to now and resets the showedNotification
                                            // preference to false.
                                            if (rmms.size() == 0) {
                                                // new notification
                                                notification.time = new Date();

                                                // add to database
                                                rm.beginTransaction();

                                                rm.insertOrUpdate(notification.toRM());

                                                rm.commitTransaction();

                                                prefs.edit().putBoolean("showedNotification", false).apply();

                                            } else {
                                                // update existing
                                                RMNotification rmm = rmms.first();

                                                // update modified
                                                if (notification.modified) {
                                                    // update only if modified
                                                    rm.beginTransaction();

                                                    if (notification.time != null && rmm.realmGet$trueTime() != null) {
                                                        // if times are different, update
                                                        if (Math.abs(notification.time.getTime() - rmm.realmGet$trueTime().getTime()) > 0.01) {
                                                            // save new notification
                                                            notification.time = new Date();
                                                            rmm.realmSet$time(notification.time);

                                                            // mark notification as not shown
                                                            prefs.edit().putBoolean("showedNotification", false).apply();
                                                        }
                                                    }

                                                    // copy updated fields
                                                    rmm.realmSet$trueTime(notification.trueTime);
                                                    rmm.realmSet$modified(notification.modified);
                                                    rmm.realmSet$clicked(notification.clicked);
                                                    rmm.realmSet$deleted(notification.deleted);
                                                    rmm.realmSet$shortTxt(notification.shortTxt);

                                                    // mark updated as not synced
                                                    rmm.realmSet$synced(false);

                                                    rm.insertOrUpdate(rmm);
                                                    rm.commitTransaction();

                                                    // done synchronizing with database
                                                }
                                            }

                                            rm.close();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Posted once per non-empty batch, after every row of it has been
                                // stored.
                                EventBus.getDefault().post(new ShowNotificationsEvent());
                            }

                            // max id is now different
                            prefs.edit().putInt("notificationsMaxId", maxId).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            });

            // sync local notification changes with server
            Realm rm = Realm.getDefaultInstance();

            // get not synced notifications
            RealmResults<RMNotification> rmms = rm.where(RMNotification.class)
                    .equalTo("synced", false)
                    .sort("time", Sort.ASCENDING)
                    .findAll();

            // Each unsynced row is posted separately in ascending time. Id 0 marks a row created
            // on the phone and is sent with add and its lid. Otherwise deleted rows go with delete
            // and the rest with update, both by id.
            for (RMNotification n : rmms) {
                // construct notifications varable
                RequestParams p = new RequestParams();
                p.put("type", n.realmGet$type());
                p.put("idObject", n.realmGet$idObject());
                p.put("time", n.realmGet$time());
                p.put("clicked", n.realmGet$clicked());
                p.put("short", n.realmGet$shortTxt());

                // add other params, depends on situation
                if (n.realmGet$id() == 0) {
                    // new notification has been added on phone, tell server
                    p.put("add", true);
                    p.put("lid", n.realmGet$lid());
                } else {
                    // notification has been modified, synchronize with server
                    // if notification was deleted, remove it
                    if (n.realmGet$deleted()) {
                        p.put("delete", true);
                        p.put("id", n.realmGet$id());
                    } else {
                        // if not, update
                        p.put("update", true);
                        p.put("id", n.realmGet$id());
                    }
                }

                RestClient.post("notifications", p, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // wait for response from server with returned values
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (statusCode == 200 && response.getBoolean("result")) {

                                // set synced all that were received
                                if (response.has("id") && response.getInt("id") > 0) {
                                    // update database if found this ID

                                    int id = response.getInt("id");

                                    Realm rm = Realm.getDefaultInstance();

                                    // update synced if not deleted
                                    if (response.has("lid")) { // added notification

                                        String lid = response.getString("lid");

                                        // This uses the Realm instance opened for this reply.
                                        rm.beginTransaction();

                                        RealmResults<RMNotification> result = rm.where(RMNotification.class)
                                                .equalTo("lid", lid)
                                                .findAll();

                                        if (result.size() > 0) {
                                            result.first().realmSet$id(id);
                                            result.first().realmSet$synced(true);
                                            result.first().realmSet$modified(false);

                                            rm.insertOrUpdate(result.first());
                                        } else { // not found with lid
                                            // try searching with id
                                            RealmResults<RMNotification> result2 = rm.where(RMNotification.class)
                                                    .equalTo("id", id).findAll();

                                            if (result2.size() > 0) {
                                                // found, update only if not deleted
                                                if (response.has("deleted")) {
                                                    result2.deleteAllFromRealm();
                                                } else {
                                                    result2.first().realmSet$synced(true);
                                                    result2.first().realmSet$modified(false);

                                                    rm.insertOrUpdate(result2.first());
                                                }
                                            }
                                        }

                                        rm.commitTransaction();


                                    } else { // updated notification

                                        // A reply without lid answers an update or delete: deleted
                                        // removes the row, otherwise it is marked synced and
                                        // unmodified.
                                        rm.beginTransaction();

                                        RealmResults<RMNotification> result = rm.where(RMNotification.class)
                                                .equalTo("id", id)
                                                .findAll();

                                        if (result.size() > 0) {
                                            // found, update only if not deleted
                                            if (response.has("deleted")) {
                                                result.deleteAllFromRealm();
                                            } else {
                                                result.first().realmSet$synced(true);
                                                result.first().realmSet$modified(false);

                                                rm.insertOrUpdate(result.first());
                                            }
                                        }

                                        rm.commitTransaction();
                                    }

                                    rm.close();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
            }

            // The same two-day cut-off as in notifications, applied with the outer instance after
            // all uploads are dispatched.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, -2);

            rm.beginTransaction();

            // clean up old notifications
            rm.where(RMNotification.class)
                    .lessThan("time", c.getTime()).findAll().deleteAllFromRealm();

            rm.commitTransaction();

            rm.close();
        }
    }

    // change map style
    public static void changeMapStyle(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            prefs.getInt("mapStyle", 1);
        }
    }

    // regattas / my races
    public static void regattas(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        RequestParams params = new RequestParams();

        RestClient.get("regattas", params, new JsonHttpResponseHandler() {
            public void onStart() {

            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200 && response.getBoolean("result")) {

                        // initialize regatta array
                        Sailing.getInstance().regattas = new ArrayList<>();

                        // initialize regatta races array
                        Sailing.getInstance().regattasRaces = new ArrayList<>();

                        // get regattas
                        Gson g = new Gson();
                        JSONArray dataU = response.getJSONArray("regattas");

                        if (dataU.length() > 0) {
                            for (int i = 0; i < dataU.length(); i++) {
                                // get regatta object
                                JSONObject a = dataU.getJSONObject(i);

                                // parse regatta
                                Regatta regatta = g.fromJson(String.valueOf(a), Regatta.class);

                                // set regatta dates from timestamp
                                if (a.has("start") && a.has("end")) {
                                    regatta.setDates(a.getString("start"),
                                            a.getString("end"));
                                }

                                // set regatta location
                                if (a.has("longitude") && a.has("latitude")) {
                                    String x = a.getString("longitude");
                                    String y = a.getString("latitude");

                                    if (!x.equals("null") && !y.equals("null")) {
                                        // setLocation takes latitude first, hence (y, x) here,
                                        // where x holds longitude; either coordinate being "null"
                                        // leaves the location unset.
                                        regatta.setLocation(y, x);
                                    }
                                }

                                // set regatta's host
                                if (a.has("idHost") && !a.getString("idHost").equals("null")) {
                                    regatta.setHost(a);
                                }

                                // add regatta to array
                                Sailing.getInstance().regattas.add(regatta);
                            }
                        }

                        JSONArray dataR = response.getJSONArray("races");

                        if (dataR.length() > 0) {
                            for (int i = 0; i < dataR.length(); i++) {
                                // get race object
                                JSONObject a = dataR.getJSONObject(i);

                                // parse race
                                RegattaRace race = g.fromJson(String.valueOf(a), RegattaRace.class);

                                // set race start date from timestamp
                                if (a.has("start")) {
                                    race.setStartDate(a.getString("start"));
                                }

                                // set race location
                                if (a.has("longitude") && a.has("latitude")) {
                                    String x = a.getString("longitude");
                                    String y = a.getString("latitude");

                                    if (!x.equals("null") && !y.equals("null")) {
                                        race.setLocation(y, x);
                                    }
                                }

                                // set race's regatta
                                if (a.has("info")) {
                                    race.setRegatta(a.getJSONObject("info"));
                                }

                                if (a.has("buoys")) {
                                    race.setBuoys(a.getJSONArray("buoys"));
                                }

                                if (a.has("locationRadius")) {
                                    race.setLocationRadius(a.getInt("locationRadius"));
                                }

                                // add race to array
                                Sailing.getInstance().regattasRaces.add(race);

                                // activeRace becomes the last joined race in reply order.
                                // availableRace is swapped for the freshly parsed object with the
                                // same id, so its data stays current.
                                if (race.joined) {
                                    Sailing.getInstance().activeRace = race;
                                }

                                if (Sailing.getInstance().availableRace != null) {
                                    if (race.id == Sailing.getInstance().availableRace.id) {
                                        // update available race
                                        Sailing.getInstance().availableRace = race;
                                    }
                                }
                            }
                        }

                        if (Sailing.getInstance().activeRace == null) {
                            // user isn't in any race, drop the available race if it is no longer in the races list
                            if (Sailing.getInstance().availableRace != null) {
                                RegattaRace race = Sailing.getInstance().availableRace;

                                boolean contains = false;

                                // The scan compares ids across the whole new list; a match
                                // anywhere keeps availableRace.
                                for (RegattaRace race2 : Sailing.getInstance().regattasRaces) {
                                    if (race2.id == race.id) {
                                        // race was found, don't remove
                                        contains = true;
                                    }
                                }

                                if (!contains) {
                                    // race wasn't found, remove
                                    Sailing.getInstance().availableRace = null;
                                }
                            }
                        }

                        EventBus.getDefault().post(new LoadRegattasEvent());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });

        // upload race locations
        Realm rm = Realm.getDefaultInstance();

        // load saved locations from Realm
        RealmResults<RMRaceLocation> locs = rm.where(RMRaceLocation.class).sort("time", Sort.ASCENDING).findAll();

        // A new uuid tags this batch. Every stored location is a candidate whatever uuid it
        // already carries, so a batch whose reply never came is resent under a fresh uuid.
        String lid = UUID.randomUUID().toString();

        ArrayList export = new ArrayList<>();

        if (locs.size() > 0) {
            ArrayList<RMRaceLocation> used = new ArrayList<>();

            rm.beginTransaction();

            for (int i = 0; i < locs.size(); i++) {
                if (locs.get(i) != null) {
                    used.add(locs.get(i));
                    export.add(locs.get(i).toJSON());

                    locs.get(i).realmSet$uuid(lid);
                    rm.insertOrUpdate(locs.get(i));
                }

                // upload only about 600 locations at once
                if (i == 600) {
                    break;
                }
            }

            rm.commitTransaction();

            Gson g = new Gson();

            RequestParams data = new RequestParams();
            // The list is sent as its toString text, which for an ArrayList has the form [a, b,
            // c].
            data.add("log", String.valueOf(export));
            data.add("uuid", lid);

            RestClient.post("regatta_log", data, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onRetry(int retryNo) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // server has responded to sending locations and it was successful, remove this data from database

                    try {
                        if (statusCode == 200 && response.getBoolean("result")) {
                            // request was successfully saved on server – get UUID and delete locations with this UUID
                            if (response.has("uuid")) {
                                String uuid = response.getString("uuid");

                                // Only a reply echoing this batch's uuid deletes rows. A late
                                // reply for an older batch deletes nothing once those rows have
                                // been retagged.
                                if (uuid.equals(lid)) {
                                    // fetch locations and delete them
                                    Realm rm = Realm.getDefaultInstance();

                                    rm.beginTransaction();

                                    RealmResults<RMRaceLocation> loc = rm.where(RMRaceLocation.class)
                                            .equalTo("uuid", uuid).findAll();

                                    if (loc.size() > 0) {
                                        loc.deleteAllFromRealm();
                                    }

                                    rm.commitTransaction();

                                    rm.close();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // server was unable to save data (or error deleting this data), locations will be sent later
                }
            });
        }

        rm.close();
    }

    // emergency calls
    public static void emergencyCalls(SharedPreferences prefs) {
        Realm rm = Realm.getDefaultInstance();

        RealmResults<RMEmergencyCall> ems = rm.where(RMEmergencyCall.class).findAll();
        for (RMEmergencyCall em : ems) {
        }

        RealmResults<RMEmergencyCall> calls = rm.where(RMEmergencyCall.class).equalTo("synced", false).findAll();

        if (calls.size() > 0) {
            // found call, sync with server

            // send only the last one, server will respond with ID
            RMEmergencyCall lastCall = calls.last();

            if (lastCall != null) {

                RequestParams p = new RequestParams();

                p.add("x", String.valueOf(lastCall.realmGet$latitude()));
                p.add("y", String.valueOf(lastCall.realmGet$longitude()));

                Date now = new Date();

                // s and se are ages in whole seconds, now minus start and now minus end. An end
                // still ahead gives a negative se: a call that started 120 s ago and ends in 300 s
                // sends s 120 and se -300.
                long nowLong = now.getTime() / 1000;
                long eventTime = lastCall.realmGet$time().getTime() / 1000;

                long diff = nowLong - eventTime;

                p.add("s", String.valueOf(diff));

                long nowLong2 = now.getTime() / 1000;
                long eventEnd = lastCall.realmGet$endTime().getTime() / 1000;

                long diff2 = nowLong2 - eventEnd;

                p.add("se", String.valueOf(diff2));
                p.add("lid", lastCall.realmGet$lid());

                // id is sent only once the server has assigned one, so the first post creates the
                // call and later posts refer to it.
                if (lastCall.realmGet$id() != null) {
                    p.add("id", String.valueOf(lastCall.realmGet$id()));
                }

                RestClient.post("emergency_call", p, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (statusCode == 200 && response.getBoolean("result")) {

                                if (response.has("lid")) {
                                    String lid = response.getString("lid");

                                    Realm rm = Realm.getDefaultInstance();

                                    rm.beginTransaction();

                                    RealmResults<RMEmergencyCall> result = rm.where(RMEmergencyCall.class)
                                            .equalTo("lid", lid)
                                            .findAll();

                                    if (result.size() > 0) {
                                        // check if there's a new ID, if there is, assign it to database
                                        if (response.has("id")) {
                                            RMEmergencyCall call = result.get(0);

                                            if (call != null) {
                                                call.realmSet$synced(true);
                                                call.realmSet$id(response.getInt("id"));

                                                rm.insertOrUpdate(call);
                                            }

                                        } else if (response.has("closed") && response.getBoolean("closed")) {
                                            // call was closed on server
                                            if (result.get(0).realmGet$endTime().getTime() > new Date().getTime()) {
                                                // not yet ended – start new SOS event
                                                RMEmergencyCall em = new RMEmergencyCall();
                                                if (Sailing.getInstance().currentLocation != null) {
                                                    Location loc = Sailing.getInstance().currentLocation;

                                                    em.realmSet$latitude(loc.getLatitude());
                                                    em.realmSet$longitude(loc.getLongitude());
                                                }

                                                rm.insert(em);
                                            }

                                            result.get(0).realmSet$endTime(new Date());

                                            result.get(0).realmSet$synced(true);
                                            rm.insertOrUpdate(result.get(0));
                                        } else {
                                            // synced
                                            result.get(0).realmSet$synced(true);
                                            rm.insertOrUpdate(result.get(0));
                                        }
                                    }

                                    rm.commitTransaction();

                                    rm.close();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // failure
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }
                });
            }
        }

        // A lid still on an unsynced position is a batch tag from an earlier run. Clearing it
        // makes those positions eligible again below, because only rows with a null lid are
        // picked.
        RealmResults<RMEmergencyLocations> slocs = rm.where(RMEmergencyLocations.class).equalTo("synced", false).findAll();

        rm.beginTransaction();

        for (RMEmergencyLocations e : slocs) {
            // reset failed ones
            e.realmSet$lid(null);
        }

        rm.insertOrUpdate(slocs);

        rm.commitTransaction();


        RealmResults<RMEmergencyCall> locsCalls = rm.where(RMEmergencyCall.class)
                .isNotNull("id")
                .findAll();

        for (int i = 0; i < locsCalls.size(); i++) {
            if (locsCalls.get(i) != null) {

                final Integer idCall = locsCalls.get(i).realmGet$id();

                if (idCall != null) {
                    // cycle all locations for this call, then send them with the call's ID
                    ArrayList<String> locs = new ArrayList<>();

                    // Positions for one call are those that are unsynced, untagged and timed
                    // within the call's start and end inclusive.
                    final RealmResults<RMEmergencyLocations> location = rm.where(RMEmergencyLocations.class)
                            .equalTo("synced", false)
                            .isNull("lid")
                            .lessThanOrEqualTo("time", locsCalls.get(i).realmGet$endTime())
                            .greaterThanOrEqualTo("time", locsCalls.get(i).realmGet$time())
                            .findAll();

                    if (location.size() > 0) {

                        final String lid = UUID.randomUUID().toString();

                        // send UUID with locations, then sync them

                        int x = 0;
                        for (RMEmergencyLocations lo : location) {
                            // save current location to string
                            locs.add(lo.toJson());

                            // mark it as used
                            rm.beginTransaction();
                            // Each position is tagged with the batch lid in its own transaction;
                            // the reply handlers find the batch again by this lid.
                            lo.realmSet$lid(lid);
                            rm.insertOrUpdate(lo);
                            rm.commitTransaction();

                            // send at most about 50 locations at once
                            if (x == 50) {
                                break;
                            }

                            x++;
                        }

                        Gson mGson = new Gson();

                        // refR is a separate instance captured by the callbacks, and each callback
                        // path closes it once.
                        Realm refR = Realm.getDefaultInstance();

                        RequestParams p2 = new RequestParams();
                        p2.add("log", String.valueOf(locs));
                        p2.add("lid", lid);
                        // id is the call id serialised by Gson, so 42 becomes the text 42.
                        p2.add("id", mGson.toJson(idCall));

                        RestClient.post("emergency_locations", p2, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // remove locations lid
                                RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                        .equalTo("lid", lid).findAll();

                                refR.beginTransaction();

                                for (RMEmergencyLocations sf : dLocs) {
                                    sf.realmSet$lid(null);
                                    refR.insertOrUpdate(sf);
                                }

                                refR.commitTransaction();

                                refR.close();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (statusCode == 200) {
                                        // result true deletes the batch. Every other outcome,
                                        // including the failure overloads and JSON errors, clears
                                        // the lid so the positions are picked up again.
                                        if (response.getBoolean("result")) {
                                            // delete the sent locations
                                            RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                                    .equalTo("lid", lid).findAll();

                                            refR.beginTransaction();
                                            dLocs.deleteAllFromRealm();
                                            refR.commitTransaction();

                                            refR.close();
                                        } else {
                                            //remove locations lid
                                            RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                                    .equalTo("lid", lid).findAll();

                                            refR.beginTransaction();

                                            for (RMEmergencyLocations sf : dLocs) {
                                                sf.realmSet$lid(null);
                                                refR.insertOrUpdate(sf);
                                            }

                                            refR.commitTransaction();

                                            refR.close();
                                        }
                                    } else {
                                        //remove locations lid
                                        RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                                .equalTo("lid", lid).findAll();

                                        refR.beginTransaction();

                                        for (RMEmergencyLocations sf : dLocs) {
                                            sf.realmSet$lid(null);
                                            refR.insertOrUpdate(sf);
                                        }

                                        refR.commitTransaction();

                                        refR.close();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    //remove locations lid
                                    RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                            .equalTo("lid", lid).findAll();

                                    refR.beginTransaction();

                                    for (RMEmergencyLocations sf : dLocs) {
                                        sf.realmSet$lid(null);
                                        refR.insertOrUpdate(sf);
                                    }

                                    refR.commitTransaction();

                                    refR.close();
                                }
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);

                                //remove locations lid
                                RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                        .equalTo("lid", lid).findAll();

                                refR.beginTransaction();

                                for (RMEmergencyLocations sf : dLocs) {
                                    sf.realmSet$lid(null);
                                    refR.insertOrUpdate(sf);
                                }

                                refR.commitTransaction();

                                refR.close();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);

                                //remove locations lid
                                RealmResults<RMEmergencyLocations> dLocs = refR.where(RMEmergencyLocations.class)
                                        .equalTo("lid", lid).findAll();

                                refR.beginTransaction();

                                for (RMEmergencyLocations sf : dLocs) {
                                    sf.realmSet$lid(null);
                                    refR.insertOrUpdate(sf);
                                }

                                refR.commitTransaction();

                                refR.close();
                            }
                        });
                    }
                }
            }
        }

        // check if user is in emergency, if not, sync with server
        if (!Sailing.getInstance().inEmergency()) {
            // ask the server whether the user is in emergency
            RequestParams p = new RequestParams();

            // Asked only while Sailing reports no emergency, so a call held on the server is
            // reflected locally.
            RestClient.post("emergency_get", p, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (statusCode == 200 && response.getBoolean("result")) {
                            if (response.has("emergency")) {
                                JSONObject em = response.getJSONObject("emergency");

                                int idE = em.getInt("id");

                                if (idE > 0) {

                                    // user IS in emergency, check if not yet saved on phone
                                    Realm refR = Realm.getDefaultInstance();

                                    boolean found = false;

                                    RealmResults<RMEmergencyCall> calls_L = refR.where(RMEmergencyCall.class).findAll();
                                    for (RMEmergencyCall calls : calls_L) {

                                        if (calls.realmGet$id() != null && calls.realmGet$id().intValue() == idE) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    // The server emergency is stored only if no local call has its
                                    // id. s and s2 are seconds ago for start and end: s 600 at
                                    // 12:00:00 gives a start of 11:50:00. The row is saved as
                                    // synced, so it is never posted back.
                                    if (!found) {
                                        // add current SOS event to realm
                                        refR.beginTransaction();

                                        RMEmergencyCall call = new RMEmergencyCall();
                                        call.realmSet$id(idE);
                                        call.realmSet$latitude(em.getDouble("latitude"));
                                        call.realmSet$longitude(em.getDouble("longitude"));

                                        Calendar cal0 = Calendar.getInstance();
                                        cal0.setTime(new Date());
                                        cal0.add(Calendar.SECOND, -em.getInt("s"));

                                        call.realmSet$time(cal0.getTime());

                                        Calendar cal1 = Calendar.getInstance();
                                        cal1.setTime(new Date());
                                        cal1.add(Calendar.SECOND, -em.getInt("s2"));

                                        call.realmSet$endTime(cal1.getTime());
                                        call.realmSet$synced(true);

                                        refR.insertOrUpdate(call);

                                        refR.commitTransaction();
                                    }

                                    refR.close();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        }

        // delete old calls
        RealmResults<RMEmergencyCall> oldCalls = rm.where(RMEmergencyCall.class).equalTo("synced", true).findAll();

        rm.beginTransaction();

        for (RMEmergencyCall oldCall : oldCalls) {
            // 86400 seconds is one day: synced calls that started more than a day ago are deleted,
            // while unsynced calls are kept whatever their age.
            if ((new Date().getTime() / 1000) - (oldCall.realmGet$time().getTime() / 1000) > 86400) {
                // this call is old
                oldCall.deleteFromRealm();
            }
        }

        rm.commitTransaction();

        // delete old locations
        RealmResults<RMEmergencyLocations> oldLocs = rm.where(RMEmergencyLocations.class).findAll();

        rm.beginTransaction();

        for (RMEmergencyLocations oldLoc : oldLocs) {
            // Positions more than a day old are removed whether or not they were ever sent.
            if ((new Date().getTime() / 1000) - (oldLoc.realmGet$time().getTime() / 1000) > 86400) {
                // this loc is old
                oldLoc.deleteFromRealm();
            }
        }

        rm.commitTransaction();

        rm.close();
    }

    // purchases
    public static void purchases(SharedPreferences prefs, boolean dontCheckTimeToDevMode) {
        if (dontCheckTimeToDevMode) {
            // The stored flag is applied first, so isPro has a value even when the request fails.
            boolean isPremium = prefs.getBoolean("isPro", false);
            Sailing.getInstance().isPro = isPremium;

            RequestParams p = new RequestParams();
            p.add("platform", "android");

            // get purchases
            RestClient.get("get_maps", p, new JsonHttpResponseHandler() {

                public void onStart() {
                    // wait for response
                    super.onStart();
                }

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (statusCode == 200 && response.getBoolean("result")) {

                            Gson g = new Gson();

                            if (response.has("pro")) {
                                // The server's pro value overrides the stored one and is written
                                // back to the preferences for the next start.
                                Sailing.getInstance().isPro = response.getBoolean("pro");

                                // save to prefs
                                prefs.edit().putBoolean("isPro", Sailing.getInstance().isPro).apply();
                            }

                            if (response.has("proExpireTime") && !response.getString("proExpireTime").equals("null")) {
                                Sailing.getInstance().proExpireTimeInterval = response.getInt("proExpireTime");
                            }

                            if (response.has("proExpire") && !response.getString("proExpire").equals("null")) {
                                DateFormat format = Names.SIMPLE_DATE_TIME_FORMAT;
                                // proExpire is parsed with SIMPLE_DATE_TIME_FORMAT; a parse
                                // failure lands in the catch-all and skips the events and
                                // purchasesCheck below.
                                Sailing.getInstance().proExpire = format.parse(response.getString("proExpire"));
                            }

                            // notify about pro status
                            EventBus.getDefault().post(new ProDateCallback());

                            // save time of purchases check
                            Sailing.getInstance().purchasesCheck = new Date();

                            // reload map layers
                            EventBus.getDefault().post(new LoadToMapEvent("bats"));

                            if (!Sailing.getInstance().isPro) {
                                // check all purchased maps (to set their names) only if user isn't PRO
                                if (response.has("user_maps")) {
                                    if (!response.getString("user_maps").equals("[]") && !response.getString("orders").equals("null")) {
                                        JSONArray array = response.getJSONArray("user_maps");

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);

                                            // Names are keyed by idWaterObject; entries are added
                                            // or overwritten here but never removed.
                                            Sailing.getInstance().purchasedMapsNames.put(object.getInt("idWaterObject"), object.getString("contourName"));
                                        }

                                        // show maps on map
                                        EventBus.getDefault().post(new LoadToMapEvent("bats"));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }
}
