/*
 * Holds the app-wide sailing session in one eagerly created singleton: live and predicted
 * positions, the active and paused state, nearby users, notes, points of interest, the loaded
 * route, regattas, notices and purchase flags. Most of this is kept in public fields that other
 * code reads and writes directly. addLocation and addRaceLocation write position fixes to Realm.
 * checkDangerAreaEntrance and checkSignAreaEntrance test currentLocation, and predLocation for a
 * look-ahead segment, against area shapes stored in Realm and against in-memory user danger areas;
 * they return ALERT_* or SIGN_AREA_ALERT_* codes, fill the entered* fields, and debounce alerts
 * with per-area hit counters kept across calls. startRoute and checkRoute rebuild the route from
 * Realm, its on/off flag lives in MapFragment's shared preferences, and getRouteToDo snaps the
 * position onto the route to derive the remaining line, distance, course and speed samples.
 */
package mobi.vallefen.models.objects;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.vallefen.callbacks.LoadRouteEvent;
import mobi.vallefen.helpers.Calcs;
import mobi.vallefen.helpers.MyRealmMigration;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.realmObjects.RMAreaSign;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMEmergencyCall;
import mobi.vallefen.models.realmObjects.RMLocation;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMRaceLocation;
import mobi.vallefen.models.realmObjects.RMRoutePoints;
import mobi.vallefen.sail.MapFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Single shared instance reached through getInstance; the constructor is private, so every caller
 * sees and changes the same fields.
 */
public class Sailing {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Sailing ourInstance = new Sailing();

    /**
     * Codes returned by checkSignAreaEntrance; SPEED, NO_ENGINE and NO_ENTRY correspond to stored
     * sign-area types 1, 2 and 3.
     */
    public static final int SIGN_AREA_ALERT_NONE = 0;
    public static final int SIGN_AREA_ALERT_SPEED = 1;
    public static final int SIGN_AREA_ALERT_NO_ENGINE = 2;
    public static final int SIGN_AREA_ALERT_NO_ENTRY = 3;

    /**
     * Codes returned by checkDangerAreaEntrance. ENTERED means inside a stored polygon or within
     * the inner distance of a user area. CLOSING means the segment to predLocation meets an area.
     * CLOSE means near an area, checked without a prediction for stored areas.
     */
    public static final int ALERT_NONE = 0;
    public static final int ALERT_DANGER_AREA_ENTERED = 1;
    public static final int ALERT_DANGER_AREA_CLOSING = 2;
    public static final int ALERT_DANGER_AREA_CLOSE = 3;

    public static Sailing getInstance() {
        return ourInstance;
    }

    public Location traceLocation;
    /**
     * Predicted position. When it is set, checkDangerAreaEntrance also tests the segment from
     * currentLocation to it, and getRouteToDo aims at the route point nearest to it.
     */
    public Location predLocation;
    public Location homeLocation;

    public boolean isActive;
    public boolean isPaused;
    public Date activeTimeOff;
    public Date usersUpdate;
    public Date usersDrivenDataUpdate;

    public Date backgroundDate;
    public int backgroundOnWaterCounter;
    public int backgroundPushNotificationCounter;
    public Date pushBackgroundDate;

    /**
     * Hit counters keyed by area id, for stored danger areas, user danger areas and sign areas. An
     * alert fires only once an area's counter exceeds 3, and the two danger maps shrink by one on
     * each danger check that matches nothing.
     */
    private Map<Integer,Integer> entranceDA, entranceUDA, entranceSA;
    public Date entranceLast;
    /**
     * Shape, id and source of the danger area behind the last non-NONE alert. Type is 1 for a
     * stored area and 2 for a user danger area; all three are null otherwise.
     */
    public Polygon enteredDangerArea;
    public Integer enteredDangerAreaId;
    public Integer enteredDangerAreaType;

    /**
     * Filled by checkSignAreaEntrance; the type holds the stored sign type of the area.
     */
    public Polygon enteredSignArea;
    public Integer enteredSignAreaId;
    public Integer enteredSignAreaType;

    public LocationManager locationManager;
    public Location currentLocation, waterObjectsLocation=null;
    public Double currentHeading;
    public WaterObject waterObject, prevWaterObject;
    public ArrayList<User> users;
    public ArrayList<UserNote> userNotes;
    public ArrayList<UserReport> userReports;
    public ArrayList<UserDangerArea> userDangerAreas;
    public ArrayList<Poi> poi;
    public Boolean allPoi;
    public ArrayList<Event> events;
    public Boolean allEvents;
    /**
     * Route state filled by startRoute: routePoints holds one location per stored point,
     * routeLines one segment per leg, and routeLinePoints, routeLineWaypoints and routeLine hold
     * all segment vertices in order.
     */
    public ArrayList<Location> routePoints;
    public LineString routeLine;
    public LineString routeLineToDo;
    public ArrayList<LineString> routeLines;
    public ArrayList<Location> routeLinePoints;
    public ArrayList<Point> routeLineWaypoints;
    /**
     * Outputs of getRouteToDo; -1.0 means nothing was computed. Distance is in metres, and the
     * course comes from Calcs.getBearingBetweenTwoPoints.
     */
    public Double routeDistanceToDo;
    public Double routeCourse;
    /**
     * Metres from the current position to the route point that getRouteToDo aims at.
     */
    public Float routeDropDistance;
    public boolean routeDropAlerted;
    /**
     * Current position snapped onto routeLine, and its value from the previous call; getRouteToDo
     * uses the pair to derive speeds along the route.
     */
    public Location routeCurrentLocation;
    public Location routePrevLocation;
    /**
     * Rolling speed samples, capped by addSpeedLog; samples added by getRouteToDo are in metres
     * per second.
     */
    public ArrayList<Double> speedLog;

    public boolean isOrto;

    public ArrayList<Regatta> regattas;
    public ArrayList<RegattaRace> regattasRaces;
    public RegattaRace activeRace;
    public RegattaRace availableRace;

    /**
     * Defaults come from the constructor; clearInstance leaves these values as they are.
     */
    public int locationsInterval;
    public int fullLocationsInterval;
    public Double mapZoom;
    public Float refreshingZoom;
    public int refreshingI;
    public LatLng mapNE, mapNW, mapSE, mapSW;

    public ArrayList<Notice> noticesImp, noticesNew, noticesOld;
    public ArrayList<Notice> noticeToGo;
    public int unreadMessages;

    public int emergencyLocationInterval;

    public int mopr;
    public Date purchasesCheck;
    public boolean isPro;
    public int proExpireTimeInterval;
    public Date proExpire;
    public HashMap<Integer, String> purchasedMapsNames;

    /**
     * Sets defaults. List fields start empty rather than null, so callers can iterate them at
     * once, and -1.0 marks the remaining distance and course as not yet computed.
     */
    private Sailing() {
        isActive = false;
        isPaused = false;

        backgroundOnWaterCounter = 0;
        backgroundPushNotificationCounter = 0;

        entranceDA = new HashMap<>();
        entranceUDA = new HashMap<>();
        entranceSA = new HashMap<>();
        entranceLast = new Date();

        users = new ArrayList<>();
        userNotes = new ArrayList<>();
        userReports = new ArrayList<>();
        userDangerAreas = new ArrayList<>();

        poi = new ArrayList<>();
        allPoi = false;
        events = new ArrayList<>();
        allEvents = false;

        enteredDangerArea = null;
        enteredDangerAreaId = null;
        enteredDangerAreaType = null;

        routePoints = new ArrayList<>();
        routeLine = null;
        routeLineToDo = null;
        routeLines = new ArrayList<>();
        routeLinePoints = new ArrayList<>();
        routeLineWaypoints = new ArrayList<>();
        routeDistanceToDo = -1.0;
        routeCourse = -1.0;
        routeDropDistance = 0.0F;
        routeDropAlerted = false;
        routeCurrentLocation = null;
        routePrevLocation = null;
        speedLog = new ArrayList<>();

        isOrto = false;

        regattas = new ArrayList<>();
        regattasRaces = new ArrayList<>();
        activeRace = null;
        availableRace = null;

        locationsInterval = 5;
        fullLocationsInterval = 30;
        mapZoom = null;
        refreshingZoom = 12.0f;
        refreshingI = 0;
        mapNE = null;
        mapNW = null;
        mapSE = null;
        mapSW = null;

        noticesImp = new ArrayList<>();
        noticesNew = new ArrayList<>();
        noticesOld = new ArrayList<>();
        noticeToGo = null;
        unreadMessages = 0;

        emergencyLocationInterval = 20;

        mopr = 0;
        purchasesCheck = null;
        isPro = false;
        proExpireTimeInterval = 0;
        proExpire = null;
        purchasedMapsNames = new HashMap<>();
    }

    /**
     * Stores one fix as an RMLocation in its own transaction on the default Realm. Any exception
     * is printed and swallowed, so a failed write leaves no record and the caller is not told. The
     * Realm instance is closed after the try.
     */
    public void addLocation(Location location) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();

            RMLocation rmLocation = new RMLocation();
            rmLocation.realmSet$latitude(location.getLatitude());
            rmLocation.realmSet$longitude(location.getLongitude());
            // Time comes from the fix itself, in milliseconds since the epoch, not from the clock
            // at insert time.
            rmLocation.realmSet$time(new Date(location.getTime()));
            // Negative speeds are stored as 0. Example: -1.0 becomes 0.0, while 3.2 stays 3.2.
            rmLocation.realmSet$speed((double) (location.getSpeed() < 0 ? 0 : location.getSpeed()));

            // Tags the fix with the id of the current water object, or 0 when none is set.
            if (Sailing.getInstance().waterObject != null)
                rmLocation.realmSet$idWaterObject(Sailing.getInstance().waterObject.id);
            else rmLocation.realmSet$idWaterObject(0);

            realm.insert(rmLocation);

            realm.commitTransaction();
        } catch (Exception e) {e.printStackTrace();}
        realm.close();
    }

    /**
     * Same write as addLocation, but into RMRaceLocation, keyed by the race id and without a water
     * object.
     */
    public void addRaceLocation(Integer idRace, Location location) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();

            RMRaceLocation rmLocation = new RMRaceLocation();
            rmLocation.realmSet$race(idRace);
            rmLocation.realmSet$latitude(location.getLatitude());
            rmLocation.realmSet$longitude(location.getLongitude());
            rmLocation.realmSet$time(new Date(location.getTime()));
            rmLocation.realmSet$speed((double) (location.getSpeed() < 0 ? 0 : location.getSpeed()));

            realm.insert(rmLocation);

            realm.commitTransaction();
        } catch (Exception e) {e.printStackTrace();}
        realm.close();
    }

    /**
     * Decides one danger alert for currentLocation. Stored type-0 areas near the position are
     * tested first: inside gives ENTERED, and within 0.0004 coordinate units gives CLOSE, but only
     * without predLocation. User danger areas follow, tested by metre distance. With predLocation
     * set, the segment to it is then tested for crossings, giving CLOSING. The first area matched
     * ends the call, even while its counter is too low and ALERT_NONE comes back. Later areas are
     * then not examined, and counters decay only on calls that match nothing.
     */
    public int checkDangerAreaEntrance() {
        // Without a position the method goes straight to the decay below and reports ALERT_NONE.
        if (this.currentLocation != null) {
            GeometryFactory geometryFactory = new GeometryFactory();
            Point mapPoint = geometryFactory.createPoint(new Coordinate(this.currentLocation.getLongitude(), this.currentLocation.getLatitude()));
            if (mapPoint != null) {
                Realm realm = Realm.getDefaultInstance();
                try {
                // Positions are compared as latitude or longitude times coordsAccuracy, cast to
                // int, which truncates toward zero.
                int latCentreI = (int) (this.currentLocation.getLatitude()*WaterObjects.getInstance().coordsAccuracy);
                int lonCentreI = (int) (this.currentLocation.getLongitude()*WaterObjects.getInstance().coordsAccuracy);

                // Keeps type-0 areas whose stored bounding box overlaps a window 1000 scaled units
                // either side of the position. Example: latCentreI 500000 keeps areas with
                // maxLatitude of at least 499000 and minLatitude of at most 501000, with the same
                // test on longitude.
                RealmResults<RMDangerArea> areas = realm.where(RMDangerArea.class)
                        .greaterThanOrEqualTo("maxLatitude", latCentreI - 1000).lessThanOrEqualTo("minLatitude", latCentreI + 1000)
                        .greaterThanOrEqualTo("maxLongitude", lonCentreI - 1000).lessThanOrEqualTo("minLongitude", lonCentreI + 1000)
                        .equalTo("type", 0).findAll();
                if (areas.size()>0) {
                    for (RMDangerArea area : areas) {
                        if (area.getArea()!=null) {
                            byte[] areaBytes = area.getArea();
                            Geometry geometry = null;
                            try {
                                // Areas are stored as WKB; one that fails to parse is logged and
                                // skipped.
                                geometry = new WKBReader().read(areaBytes);
                            } catch (ParseException e) {e.printStackTrace();}

                            if (geometry!=null) {
                                // Points are built as (longitude, latitude), matching JTS x/y
                                // order, so geometry tests run in degrees.
                                if (mapPoint.within(geometry)) {
                                    // Counts one more hit for this area. Example: after three
                                    // earlier hits with no decay in between, the counter becomes 4
                                    // and ENTERED is returned. Hits one to three return ALERT_NONE
                                    // and clear the entered fields.
                                    if (!entranceDA.containsKey(area.getId())) entranceDA.put(area.getId(), 1);
                                    else entranceDA.put(area.getId(), entranceDA.get(area.getId()) + 1);

                                    if (entranceDA.containsKey(area.getId())) {
                                        if (entranceDA.get(area.getId()) > 3) {
                                            // Takes the first element that
                                            // Pop.getArealVectorObject returns for the same WKB
                                            // bytes, cast to a Mapbox Polygon.
                                            this.enteredDangerArea = (Polygon) Pop.getArealVectorObject(area.getArea())[0];
                                            this.enteredDangerAreaId = area.getId();
                                            // Type 1 marks a stored area; user areas below use 2.
                                            this.enteredDangerAreaType = 1;
                                            return ALERT_DANGER_AREA_ENTERED;
                                        } else {
                                            this.enteredDangerArea = null;
                                            this.enteredDangerAreaId = null;
                                            this.enteredDangerAreaType = null;
                                            return ALERT_NONE;
                                        }
                                    } else {
                                        this.enteredDangerArea = null;
                                        this.enteredDangerAreaId = null;
                                        this.enteredDangerAreaType = null;
                                        return ALERT_NONE;
                                    }
                                } else if (predLocation == null && mapPoint.distance(geometry) < 0.0004) {
                                    if (!entranceDA.containsKey(area.getId())) entranceDA.put(area.getId(), 1);
                                    else entranceDA.put(area.getId(), entranceDA.get(area.getId()) + 1);

                                    if (entranceDA.containsKey(area.getId())) {
                                        if (entranceDA.get(area.getId()) > 3) {
                                            this.enteredDangerArea = (Polygon) Pop.getArealVectorObject(area.getArea())[0];
                                            this.enteredDangerAreaId = area.getId();
                                            this.enteredDangerAreaType = 1;
                                            return ALERT_DANGER_AREA_CLOSE;
                                        } else {
                                            this.enteredDangerArea = null;
                                            this.enteredDangerAreaId = null;
                                            this.enteredDangerAreaType = null;
                                            return ALERT_NONE;
                                        }
                                    } else {
                                        this.enteredDangerArea = null;
                                        this.enteredDangerAreaId = null;
                                        this.enteredDangerAreaType = null;
                                        return ALERT_NONE;
                                    }
                                }
                            }
                        }
                    }
                }

                // User danger areas are checked after all stored areas, by metre distance from
                // their centre coordinates rather than by shape.
                if (Sailing.getInstance().userDangerAreas.size()>0) {
                    for (UserDangerArea area : Sailing.getInstance().userDangerAreas) {
                        if (area.location!=null) {
                            // Empty provider name; only latitude and longitude matter for
                            // distanceTo.
                            Location areaLocation = new Location("");
                            areaLocation.setLatitude(area.latitude);
                            areaLocation.setLongitude(area.longitude);
                            float distance = this.currentLocation.distanceTo(areaLocation);

                            // Thresholds scale with the radius. Example: radius 500 gives ENTERED
                            // under 53 m and CLOSE from 53 m up to under 75 m. Both share
                            // entranceUDA, so the fourth qualifying hit alerts.
                            if (distance < area.radius/10+3) {
                                if (!entranceUDA.containsKey(area.id)) entranceUDA.put(area.id, 1);
                                else entranceUDA.put(area.id, entranceUDA.get(area.id) + 1);

                                if (entranceUDA.containsKey(area.id)) {
                                    if (entranceUDA.get(area.id) > 3) {
                                        this.enteredDangerArea = area.circleMapBox;
                                        this.enteredDangerAreaId = area.id;
                                        this.enteredDangerAreaType = 2;
                                        return ALERT_DANGER_AREA_ENTERED;
                                    } else {
                                        this.enteredDangerArea = null;
                                        this.enteredDangerAreaId = null;
                                        this.enteredDangerAreaType = null;
                                        return ALERT_NONE;
                                    }
                                } else {
                                    this.enteredDangerArea = null;
                                    this.enteredDangerAreaId = null;
                                    this.enteredDangerAreaType = null;
                                    return ALERT_NONE;
                                }
                            } else if (distance < area.radius/10+25) {
                                if (!entranceUDA.containsKey(area.id)) entranceUDA.put(area.id, 1);
                                else entranceUDA.put(area.id, entranceUDA.get(area.id) + 1);

                                if (entranceUDA.containsKey(area.id)) {
                                    if (entranceUDA.get(area.id) > 3) {
                                        this.enteredDangerArea = area.circleMapBox;
                                        this.enteredDangerAreaId = area.id;
                                        this.enteredDangerAreaType = 2;
                                        return ALERT_DANGER_AREA_CLOSE;
                                    } else {
                                        this.enteredDangerArea = null;
                                        this.enteredDangerAreaId = null;
                                        this.enteredDangerAreaType = null;
                                        return ALERT_NONE;
                                    }
                                } else {
                                    this.enteredDangerArea = null;
                                    this.enteredDangerAreaId = null;
                                    this.enteredDangerAreaType = null;
                                    return ALERT_NONE;
                                }
                            }
                        }
                    }
                }
                } finally {
                    // Runs on every path out of the block, including the early returns.
                    realm.close();
                }
            }

            // Look-ahead phase, reached only when nothing above returned. It tests whether the
            // straight segment from the current to the predicted position meets an area.
            if (predLocation != null) {
                Point locationPoint = geometryFactory.createPoint(new Coordinate(this.currentLocation.getLongitude(), this.currentLocation.getLatitude()));
                Point locationPredPoint = geometryFactory.createPoint(new Coordinate(predLocation.getLongitude(), predLocation.getLatitude()));
                if (locationPoint != null && locationPredPoint != null) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                    // Two-point segment from the current fix to predLocation, in (longitude,
                    // latitude) order.
                    LineString routeLineToCheck = geometryFactory.createLineString(new Coordinate[] {
                            locationPoint.getCoordinate(), locationPredPoint.getCoordinate()
                    });
                    if (routeLineToCheck != null) {
                        // Bounding box of the two end points. The query widens it by 1000 scaled
                        // units, so the areas the segment may cross are loaded.
                        double minLat, maxLat, minLon, maxLon;
                        minLat = this.currentLocation.getLatitude();
                        maxLat = this.currentLocation.getLatitude();
                        minLon = this.currentLocation.getLongitude();
                        maxLon = this.currentLocation.getLongitude();
                        // Example: current (lat 10, lon 20) and predicted (lat 12, lon 19) give
                        // latitude 10 to 12 and longitude 19 to 20.
                        maxLat = this.currentLocation.getLatitude() < predLocation.getLatitude() ? predLocation.getLatitude() : maxLat;
                        maxLon = this.currentLocation.getLongitude() < predLocation.getLongitude() ? predLocation.getLongitude() : maxLon;
                        minLat = this.currentLocation.getLatitude() > predLocation.getLatitude() ? predLocation.getLatitude() : minLat;
                        minLon = this.currentLocation.getLongitude() > predLocation.getLongitude() ? predLocation.getLongitude() : minLon;
                        int maxLatI = (int) (maxLat*WaterObjects.getInstance().coordsAccuracy);
                        int maxLonI = (int) (maxLon*WaterObjects.getInstance().coordsAccuracy);
                        int minLatI = (int) (minLat*WaterObjects.getInstance().coordsAccuracy);
                        int minLonI = (int) (minLon*WaterObjects.getInstance().coordsAccuracy);

                        // Same type-0 query as the point check, but over the segment's box instead
                        // of a single point.
                        RealmResults<RMDangerArea> areas = realm.where(RMDangerArea.class)
                                .greaterThanOrEqualTo("maxLatitude", minLatI - 1000).lessThanOrEqualTo("minLatitude", maxLatI + 1000)
                                .greaterThanOrEqualTo("maxLongitude", minLonI - 1000).lessThanOrEqualTo("minLongitude", maxLonI + 1000)
                                .equalTo("type", 0).findAll();
                        if (areas.size()>0) {
                            for (RMDangerArea area : areas) {
                                if (area.getArea()!=null) {
                                    byte[] areaBytes = area.getArea();
                                    Geometry geometry = null;
                                    try {
                                        geometry = new WKBReader().read(areaBytes);
                                    } catch (ParseException e) {e.printStackTrace();}

                                    // intersects is true when the segment touches, crosses or lies
                                    // inside the polygon.
                                    if (geometry!=null && routeLineToCheck.intersects(geometry)) {
                                        if (!entranceDA.containsKey(area.getId())) entranceDA.put(area.getId(), 1);
                                        else entranceDA.put(area.getId(), entranceDA.get(area.getId()) + 1);

                                        if (entranceDA.containsKey(area.getId())) {
                                            if (entranceDA.get(area.getId()) > 3) {
                                                this.enteredDangerArea = (Polygon) Pop.getArealVectorObject(area.getArea())[0];
                                                this.enteredDangerAreaId = area.getId();
                                                this.enteredDangerAreaType = 1;
                                                // Reports that the path ahead meets the area; the
                                                // count is shared with the inside and near checks
                                                // for the same area.
                                                return ALERT_DANGER_AREA_CLOSING;
                                            } else {
                                                this.enteredDangerArea = null;
                                                this.enteredDangerAreaId = null;
                                                this.enteredDangerAreaType = null;
                                                return ALERT_NONE;
                                            }
                                        } else {
                                            this.enteredDangerArea = null;
                                            this.enteredDangerAreaId = null;
                                            this.enteredDangerAreaType = null;
                                            return ALERT_NONE;
                                        }
                                    }
                                }
                            }
                        }

                        // In this phase user areas are tested by their circle shape, not by the
                        // centre distance used above.
                        if (Sailing.getInstance().userDangerAreas.size()>0) {
                            for (UserDangerArea area : Sailing.getInstance().userDangerAreas) {
                                // Only areas with a JTS circle take part; circleMapBox is what
                                // gets reported.
                                if (area.circle!=null) {
                                    if (routeLineToCheck.intersects(area.circle)) {
                                        if (!entranceUDA.containsKey(area.id)) entranceUDA.put(area.id, 1);
                                        else entranceUDA.put(area.id, entranceUDA.get(area.id) + 1);

                                        if (entranceUDA.containsKey(area.id)) {
                                            if (entranceUDA.get(area.id) > 3) {
                                                this.enteredDangerArea = area.circleMapBox;
                                                this.enteredDangerAreaId = area.id;
                                                this.enteredDangerAreaType = 2;
                                                return ALERT_DANGER_AREA_CLOSING;
                                            } else {
                                                this.enteredDangerArea = null;
                                                this.enteredDangerAreaId = null;
                                                this.enteredDangerAreaType = null;
                                                return ALERT_NONE;
                                            }
                                        } else {
                                            this.enteredDangerArea = null;
                                            this.enteredDangerAreaId = null;
                                            this.enteredDangerAreaType = null;
                                            return ALERT_NONE;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    } finally {
                        realm.close();
                    }
                }
            }
        }

        // No area hit this time: let the entrance counters decay
        try {
            // Example: counters {7: 3, 9: 1} become {7: 2} after one call. Replacing the value of
            // an existing key is not a structural change, so the iterator stays valid; only
            // it.remove deletes.
            for (Iterator<Map.Entry<Integer,Integer>> it = entranceDA.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer,Integer> entry = it.next();
                if (entry.getValue()==1) it.remove();
                else entranceDA.put(entry.getKey(), entranceDA.get(entry.getKey())-1);
            }

            for (Iterator<Map.Entry<Integer,Integer>> it = entranceUDA.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer,Integer> entry = it.next();
                if (entry.getValue()==1) it.remove();
                else entranceUDA.put(entry.getKey(), entranceUDA.get(entry.getKey())-1);
            }
        } catch (ConcurrentModificationException e) {e.printStackTrace();}

        // Entered fields are non-null only while a call returns a non-NONE code.
        this.enteredDangerArea = null;
        this.enteredDangerAreaId = null;
        this.enteredDangerAreaType = null;
        return ALERT_NONE;
    }

    /**
     * Decides a sign-area alert for currentLocation from RMAreaSign records. It reads only areas
     * of type 3 or below whose bounding box contains the position and whose validity window
     * includes now. The first area that contains the point settles the call. Its entranceSA
     * counter must pass 3 before a type alert is returned. entranceSA is never decremented or
     * reset in this class, so after four hits the area alerts on every later hit.
     */
    public int checkSignAreaEntrance() {
        if (this.currentLocation!=null) {
            GeometryFactory geometryFactory = new GeometryFactory();
            Point mapPoint = geometryFactory.createPoint(new Coordinate(this.currentLocation.getLongitude(), this.currentLocation.getLatitude()));
            if (mapPoint != null) {
                Realm realm = Realm.getDefaultInstance();
                try {
                // Scaled the same way as in checkDangerAreaEntrance.
                int latCentreI = (int) (this.currentLocation.getLatitude()*WaterObjects.getInstance().coordsAccuracy);
                int lonCentreI = (int) (this.currentLocation.getLongitude()*WaterObjects.getInstance().coordsAccuracy);
                Date now = new Date();

                // This box test has no margin, unlike the danger query. A missing start or end
                // counts as open, so an area with neither is always current. Example: a start
                // before now and a null end keep the area in the results.
                RealmResults<RMAreaSign> areas = realm.where(RMAreaSign.class)
                        .greaterThanOrEqualTo("maxLatitude", latCentreI).lessThanOrEqualTo("minLatitude", latCentreI)
                        .greaterThanOrEqualTo("maxLongitude", lonCentreI).lessThanOrEqualTo("minLongitude", lonCentreI)
                        .beginGroup().beginGroup()
                        .lessThanOrEqualTo("start", now).or().isNull("start")
                        .endGroup().beginGroup()
                        .greaterThanOrEqualTo("end", now).or().isNull("end")
                        .endGroup().endGroup()
                        .lessThanOrEqualTo("type", 3).findAll();

                if (!areas.isEmpty()) {
                    for (RMAreaSign area : areas) {
                        if (area.realmGet$area()!=null) {
                            byte[] areaBytes = area.realmGet$area();
                            Geometry geometry = null;
                            try {geometry = new WKBReader().read(areaBytes);} catch (ParseException e) {e.printStackTrace();}

                            // Unreadable WKB leaves geometry null, and the area is skipped.
                            if (geometry!=null && mapPoint.within(geometry)) {
                                if (!entranceSA.containsKey(area.realmGet$id())) entranceSA.put(area.realmGet$id(), 1);
                                else entranceSA.put(area.realmGet$id(), entranceSA.get(area.realmGet$id()) + 1);

                                if (entranceSA.containsKey(area.realmGet$id())) {
                                    // Example: the fourth hit inside a type-2 area returns
                                    // NO_ENGINE and leaves the entered fields set.
                                    if (entranceSA.get(area.realmGet$id()) > 3) {
                                        this.enteredSignArea = (Polygon) Pop.getArealVectorObject(area.realmGet$area())[0];
                                        this.enteredSignAreaId = area.realmGet$id();
                                        // The stored type is kept as is; the switch decides
                                        // whether it alerts.
                                        this.enteredSignAreaType = area.realmGet$type();

                                        // Type 1 is a speed limit. It alerts only when the area
                                        // has a positive limit and the fix speed, in metres per
                                        // second times MyUnits.units[1].speedMultiplier, is above
                                        // it. Otherwise it falls through to clearing the entered
                                        // fields.
                                        switch (area.realmGet$type()) {
                                            case 1: {
                                                if (area.realmGet$value() > 0 && Sailing.getInstance().currentLocation != null) {
                                                    if (Sailing.getInstance().currentLocation.getSpeed()*MyUnits.units[1].speedMultiplier > area.realmGet$value())
                                                        return SIGN_AREA_ALERT_SPEED;
                                                }
                                                break;
                                            }
                                            case 2: return SIGN_AREA_ALERT_NO_ENGINE;
                                            case 3: return SIGN_AREA_ALERT_NO_ENTRY;
                                            default: break;
                                        }

                                        // Reached for type 1 within its limit, for type 0 and for
                                        // other types: the area is entered, but no sign alert
                                        // applies.
                                        this.enteredSignArea = null;
                                        this.enteredSignAreaId = null;
                                        this.enteredSignAreaType = null;
                                        return SIGN_AREA_ALERT_NONE;
                                    } else {
                                        this.enteredSignArea = null;
                                        this.enteredSignAreaId = null;
                                        this.enteredSignAreaType = null;
                                        return SIGN_AREA_ALERT_NONE;
                                    }
                                } else {
                                    this.enteredSignArea = null;
                                    this.enteredSignAreaId = null;
                                    this.enteredSignAreaType = null;
                                    return SIGN_AREA_ALERT_NONE;
                                }
                            }
                        }
                    }
                }
                } finally {
                    realm.close();
                }
            }
        }
        // Also returned when there is no position or no current sign area contains it; no counter
        // decays here.
        return SIGN_AREA_ALERT_NONE;
    }

    /**
     * Restores isActive, activeTimeOff and isPaused from RMLocationTimes. Non-pause records are
     * activity periods, pause records are pauses, and a record without an end is still open. The
     * flags are only ever set to true here, so an earlier true value is not cleared.
     */
    public void checkIfActive() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMLocationTimes> paused = realm.where(RMLocationTimes.class).equalTo("isPause", true).findAll();
        RealmResults<RMLocationTimes> enterOn = realm.where(RMLocationTimes.class).equalTo("isPause", false).findAll();

        if (enterOn.size()>0) {
            // The newest period by start time decides; older open periods are ignored.
            enterOn = enterOn.sort("start", Sort.DESCENDING);
            RMLocationTimes times = enterOn.first();

            // An open newest period means a session has been running since its start.
            if (times != null && times.realmGet$end()==null) {
                this.isActive = true;
                activeTimeOff = times.realmGet$start();

                if (paused.size()>0) {
                    paused = paused.sort("start", Sort.DESCENDING);
                    times = paused.first();

                    // Paused only when the newest pause record is also still open.
                    if (times != null && times.realmGet$end() == null) this.isPaused = true;
                }
            }
        }

        // With no running session, pause records without an end are deleted in one transaction;
        // closed pauses stay.
        if (!isActive && paused.size()>0) {
            realm.beginTransaction();
            paused.where().isNull("end").findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Rebuilds the route from RMRoutePoints and publishes a LoadRouteEvent. The route is valid
     * only with at least two points and exactly one segment fewer than points, one leg per
     * consecutive pair. In that case all segment vertices are joined into routeLine and the
     * preference flag is set true; otherwise the derived fields are cleared and the flag is set
     * false. Example: 4 points with 3 lines is valid, while 4 points with 2 lines is cleared.
     */
    public void startRoute(Context context) {
        // New lists rather than clear(), so lists handed out earlier keep their contents.
        routePoints = new ArrayList<>();
        routeLines = new ArrayList<>();

        // Initialises Realm with the given context before the default instance is opened below.
        Realm.init(context);
        new RealmConfiguration.Builder()
                .schemaVersion(5)
                .migration(new MyRealmMigration())
                .build();

        Realm realm = Realm.getDefaultInstance();
        // Ascending lp fixes the order of the points and of the legs built from them.
        RealmResults<RMRoutePoints> points = realm.where(RMRoutePoints.class).sort("lp", Sort.ASCENDING).findAll();
        for (RMRoutePoints point : points) {
            Location location = new Location("");
            location.setLatitude(point.realmGet$latitude());
            location.setLongitude(point.realmGet$longitude());
            routePoints.add(location);

            if (point.realmGet$line() != null) {
                try {
                    // A line that fails to parse is logged and skipped, which leaves the segment
                    // count short and makes the route invalid below.
                    Geometry g = new WKTReader().read(point.realmGet$line());
                    LineString routeLine = (LineString) g;
                    routeLines.add(routeLine);
                } catch (ParseException e) {e.printStackTrace();}
            }
        }

        if (routePoints.size()>=2 && routePoints.size()-1==routeLines.size()) {
            routeLinePoints = new ArrayList<>();
            routeLineWaypoints = new ArrayList<>();
            ArrayList<Coordinate> coords = new ArrayList<>();
            // Vertices are appended segment by segment, so routeLine, routeLinePoints and
            // routeLineWaypoints share one index order. A vertex that two adjacent segments share
            // appears once per segment.
            for (LineString l : routeLines) {
                for (int g=0; g<l.getNumPoints(); g++) {
                    Point p = l.getPointN(g);
                    Location location = new Location("");
                    // JTS y is latitude and x is longitude.
                    location.setLatitude(p.getY());
                    location.setLongitude(p.getX());
                    routeLinePoints.add(location);
                    coords.add(new Coordinate(p.getX(), p.getY()));
                    routeLineWaypoints.add(p);
                }
            }

            GeometryFactory factory = new GeometryFactory();
            Coordinate[] array = coords.toArray(new Coordinate[coords.size()]);
            routeLine = factory.createLineString(array);
            // This flag is what isRoute and checkRoute read.
            MapFragment.sharedPreferences.edit().putBoolean("route", true).apply();
        } else {
            MapFragment.sharedPreferences.edit().putBoolean("route", false).apply();
            routeLinePoints = new ArrayList<>();
            routeLineWaypoints = new ArrayList<>();
            routeLine = null;
        }
        // Posted in both outcomes, so listeners learn the result either way.
        EventBus.getDefault().post(new LoadRouteEvent());
    }

    /**
     * Clears the preference flag first, so isRoute is already false when listeners handle the
     * LoadRouteEvent.
     */
    public void endRoute() {
        MapFragment.sharedPreferences.edit().putBoolean("route", false).apply();
        routePoints = new ArrayList<>();
        routeLines = new ArrayList<>();
        routeLinePoints = new ArrayList<>();
        routeLine = null;
        EventBus.getDefault().post(new LoadRouteEvent());
    }

    /**
     * Brings memory in line with the stored flag. A flagged route is reloaded. If the reload finds
     * it invalid, startRoute has cleared the flag, and endRoute then empties the route fields too,
     * so this path posts two LoadRouteEvents.
     */
    public void checkRoute(Context context) {
        if (MapFragment.sharedPreferences.getBoolean("route", false)) {
            startRoute(context);

            if (!MapFragment.sharedPreferences.getBoolean("route", false)) endRoute();
        } else endRoute();
    }

    /**
     * Reads the persisted flag, not routeLine, so it can be true before startRoute has run.
     */
    public boolean isRoute() {
        return MapFragment.sharedPreferences.getBoolean("route", false);
    }

    /**
     * Computes the part of the route still ahead. The target is the route point nearest
     * predLocation when it is set, and otherwise the one nearest the current position. The result
     * runs from the current position to the target, then through every routeLine vertex after the
     * waypoint nearest the target. The method also sets routeCourse, routeDropDistance and
     * routeDistanceToDo. It returns null, leaving -1.0 outputs, when the route flag, position or
     * routeLine is missing.
     */
    public LineString getRouteToDo() {
        this.routeLineToDo = null;
        routeDistanceToDo = -1.0;
        routeCourse = -1.0;

        if (isRoute() && this.currentLocation != null) {
            GeometryFactory factory = new GeometryFactory();
            Point currentPoint = factory.createPoint(new Coordinate(this.currentLocation.getLongitude(), this.currentLocation.getLatitude()));
            if (routeLine!=null) {
                // nearestPoints returns the pair in argument order, so index 0 lies on routeLine.
                Coordinate[] nearestPoints = DistanceOp.nearestPoints(routeLine, currentPoint);
                Coordinate nearestPoint = nearestPoints[0];
                routeCurrentLocation = new Location("");
                routeCurrentLocation.setLatitude(nearestPoint.y);
                routeCurrentLocation.setLongitude(nearestPoint.x);
                // Keeps the real fix's altitude, accuracy and time, so the speed below uses fix
                // times.
                routeCurrentLocation.setAltitude(this.currentLocation.getAltitude());
                routeCurrentLocation.setAccuracy(this.currentLocation.getAccuracy());
                routeCurrentLocation.setTime(this.currentLocation.getTime());

                if (routePrevLocation!=null) {
                    // Whole seconds by integer division. Example: fixes 1500 ms apart give 1 s and
                    // a sample, while 800 ms gives 0 and 3200 ms gives 3, both skipped.
                    long time = (routeCurrentLocation.getTime()-routePrevLocation.getTime())/1000;
                    if (time>0 && time<3) {
                        float speed = routePrevLocation.distanceTo(routeCurrentLocation)/time;
                        if (speed>0) addSpeedLog((double) speed);
                    }
                }
                routePrevLocation = routeCurrentLocation;

                // With a prediction, the target moves to the route point nearest the predicted
                // position; routeCurrentLocation above still uses the real one.
                if (this.predLocation!=null) {
                    Point predPoint = factory.createPoint(new Coordinate(predLocation.getLongitude(), predLocation.getLatitude()));
                    nearestPoints = DistanceOp.nearestPoints(routeLine, predPoint);
                    nearestPoint = nearestPoints[0];
                }

                // Finds the route vertex closest to the target; the vertices of routeLine after it
                // are appended below.
                Geometry mGeom = factory.createMultiPoint(routeLineWaypoints.toArray(new Point[routeLineWaypoints.size()]));
                DistanceOp distanceOp = new DistanceOp(
                        mGeom, factory.createPoint(new Coordinate(nearestPoint.x, nearestPoint.y))
                );
                Coordinate waypointCoord = distanceOp.nearestPoints()[0];
                ArrayList<Coordinate> coords = new ArrayList<>();
                coords.add(currentPoint.getCoordinate());
                coords.add(nearestPoint);

                Location a = new Location("");
                a.setLatitude(currentPoint.getY());
                a.setLongitude(currentPoint.getX());
                Location b = new Location("");
                b.setLatitude(nearestPoint.y);
                b.setLongitude(nearestPoint.x);
                // Bearing from the current position to the target point on the route.
                routeCourse = Calcs.getBearingBetweenTwoPoints(a, b);

                // Copies routeLine vertices strictly after the first vertex that equals
                // waypointCoord by 2D comparison; if none matches, the result is only the
                // two-point leg. Example: vertices A B C D with waypoint B give current, target,
                // C, D.
                boolean start = false;
                for (int i=0; i<routeLine.getNumPoints(); i++) {
                    if (!start) {
                        if (routeLine.getPointN(i).getCoordinate().equals(waypointCoord)) start = true;
                    } else coords.add(routeLine.getPointN(i).getCoordinate());
                }

                a = new Location("");
                a.setLatitude(currentPoint.getY());
                a.setLongitude(currentPoint.getX());
                b = new Location("");
                b.setLatitude(nearestPoint.y);
                b.setLongitude(nearestPoint.x);
                // Straight-line metres from the current position to the target, which is the
                // off-route distance when there is no prediction.
                routeDropDistance = a.distanceTo(b);

                // Kept in routeLineToDo as well as returned.
                this.routeLineToDo = factory.createLineString(coords.toArray(new Coordinate[coords.size()]));
            }
        }

        // Sums the metres between consecutive coordinates. Example: legs of 120 m and 80 m give
        // 200.0.
        if (this.routeLineToDo!=null) {
            routeDistanceToDo = 0.0;
            for (int i=1; i<this.routeLineToDo.getCoordinates().length; i++) {
                Location a = new Location("");
                a.setLatitude(this.routeLineToDo.getCoordinateN(i - 1).y);
                a.setLongitude(this.routeLineToDo.getCoordinateN(i - 1).x);
                Location b = new Location("");
                b.setLatitude(this.routeLineToDo.getCoordinateN(i).y);
                b.setLongitude(this.routeLineToDo.getCoordinateN(i).x);
                routeDistanceToDo += a.distanceTo(b);
            }
        }

        return this.routeLineToDo;
    }

    /**
     * Ignores zero and negative values. It appends until the log holds 61 entries, then drops the
     * oldest before each add. Example: at 61 entries, one call removes index 0 and appends,
     * leaving 61.
     */
    public void addSpeedLog(Double speed) {
        if (speed > 0) {
            if (speedLog.size() > 60) {
                speedLog.remove(0); speedLog.add(speed);
            } else speedLog.add(speed);
        }
    }

    /**
     * Mean of the log once it holds more than five samples; otherwise -1 signals too little data.
     * Example: 2, 3, 4, 5, 6, 7 gives 27/6 = 4.5, while five samples give -1.
     */
    public double getAvgSpeed() {
        if (speedLog.size()>5) {
            double speed = 0;
            for (Double speedOne : speedLog) speed += speedOne;

            return speed / speedLog.size();
        }
        return -1;
    }

    /**
     * Linear search using equals, so Integer ids compare by value. Returns the first match, or
     * null when nothing matches or the list is null.
     */
    public Regatta getRegattaById(Integer idRegatta) {
        if (regattas!=null) {
            for (Regatta regatta : regattas) {
                if (regatta.id.equals(idRegatta)) return regatta;
            }
        }
        return null;
    }

    /**
     * Important notices count until tapped, new and old ones until seen.
     */
    public int getNoticesCount() {
        int count = 0;
        for (Notice notice : Sailing.getInstance().noticesImp) {if (!notice.tapped) count++;}
        for (Notice notice : Sailing.getInstance().noticesNew) {if (!notice.seen) count++;}
        for (Notice notice : Sailing.getInstance().noticesOld) {if (!notice.seen) count++;}
        return count;
    }

    /**
     * Resets the session: predicted, trace and home positions, the active and pause flags, the
     * danger counters and entered danger area, users and notes, POIs, events, route and speed log,
     * and regattas. currentLocation, notices, purchase state, intervals, map state, sign-area
     * counters and entered sign-area fields keep their values.
     */
    public void clearInstance() {
        this.predLocation = null;

        this.isActive = false;
        this.isPaused = false;

        this.entranceDA = new HashMap<>();
        this.entranceUDA = new HashMap<>();
        this.entranceLast = new Date();

        this.traceLocation = null;
        this.homeLocation = null;

        users = new ArrayList<>();
        userNotes = new ArrayList<>();
        userReports = new ArrayList<>();
        userDangerAreas = new ArrayList<>();

        poi = new ArrayList<>();
        allPoi = false;
        events = new ArrayList<>();
        allEvents = false;

        enteredDangerArea = null;
        enteredDangerAreaId = null;
        enteredDangerAreaType = null;

        routePoints = new ArrayList<>();
        routeLine = null;
        routeLineToDo = null;
        routeLines = new ArrayList<>();
        routeLinePoints  = new ArrayList<>();
        routeLineWaypoints = new ArrayList<>();
        routeDistanceToDo = -1.0;
        routeCourse = -1.0;
        routeDropDistance = 0.0F;
        routeDropAlerted = false;
        routeCurrentLocation = null;
        routePrevLocation = null;
        speedLog = new ArrayList<>();

        regattas = new ArrayList<>();
        regattasRaces = new ArrayList<>();
        activeRace = null;
        availableRace = null;
    }

    /**
     * True when at least one RMEmergencyCall window contains the current time, with both bounds
     * inclusive. Example: time 10:00, endTime 10:20 and now 10:20 gives true.
     */
    public boolean inEmergency() {
        Realm realm = Realm.getDefaultInstance();
        Date now = new Date();
        RealmResults<RMEmergencyCall> emergency = realm.where(RMEmergencyCall.class)
                .lessThanOrEqualTo("time", now).greaterThanOrEqualTo("endTime", now)
                .findAll();
        if (emergency.size()>0) return true;
        return false;
    }
}
