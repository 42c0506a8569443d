/*
 * Loads one logged sailing trip from the server, draws it on a map and lets the user share a
 * picture of it. onCreate reads the trace and group ids, starts the map and sends the
 * "history_trace" request. The response handler rebuilds the shared trace and regattaRace fields,
 * taking line geometry from Base64 WKB in the response or, when that list is empty, from WKT
 * stored in Realm. After 300 ms printOnMap draws the lines and any race buoys and fits the camera
 * to them, and showShareTraceView then snapshots the map and fills the date, start, duration and
 * distance labels. The share button renders the screenshot layout to a PNG and hands it to a
 * chooser through a FileProvider URI.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKTReader;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Trace;
import mobi.vallefen.models.objects.TraceDataLine;
import mobi.vallefen.models.realmObjects.RMHistory;
import mobi.vallefen.models.realmObjects.RMHistoryLine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed trip in fields shared by the network callback, the drawing code and the
 * snapshot callback, and forwards each lifecycle callback to the embedded MapView.
 */
public class LogbookShareActivity extends AppCompatActivity {
    /*REFERENCE*/
    public static final String TAG = "LogbookShareActivity";
    /*STATE*/
    int idTrace, idUserTraceGroup;
    /**
     * Built in getDataRest and read later by printOnMap and the snapshot callback; it stays null
     * until a 200 response with a non-null trace arrives, and while it is null printOnMap draws
     * nothing.
     */
    Trace trace;
    /**
     * Set in the snapshot callback together with mapImageView.
     */
    Bitmap mapSnapshotBitmap;
    /**
     * Filled only when the response has a race object; buoys are drawn only when this and
     * trace.idRace are both set.
     */
    RegattaRace regattaRace;
    /*CONTROLS*/
    ConstraintLayout loaderConstraintLayout;
    /**
     * Receives the map snapshot taken in showShareTraceView.
     */
    ImageView mapImageView;
    /**
     * Filled by the snapshot callback from trace: date and start time from trace.start, duration
     * from trace.seconds and distance in the user's unit.
     */
    TextView screenDateTextView, screenStartTextView, screenHourTextView, screenDistanceTextView;
    Button shareScreenButton;
    /**
     * screenshotConstraintLayout is the view rendered to PNG when sharing; buttonConstraintLayout
     * is hidden during that capture so the buttons stay out of the image.
     */
    ConstraintLayout screenshotConstraintLayout, buttonConstraintLayout;
    /*HELPERS*/
    public MapboxMap mapboxMap;
    /**
     * Must receive every lifecycle call forwarded at the end of the class.
     */
    public MapView mapView;

    /**
     * Opened in onCreate and passed to MyUnits to choose the distance unit for the share label.
     */
    SharedPreferences sharedPreferences;

    /**
     * Sets things up in order: extras and preferences, toolbar, map, view lookups, then the
     * request. getDataRest runs after the lookups because the request handler's callbacks show and
     * hide loaderConstraintLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logbook_share);
        /*VARS*/
        Intent intent = getIntent();
        // Missing extras default to 0, which is then sent to the server as the text "0".
        idTrace = intent.getIntExtra("idTrace", 0);
        idUserTraceGroup = intent.getIntExtra("idUserTraceGroup", 0);
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), MODE_PRIVATE);
        /*TOP MENU*/
        MaterialToolbar materialToolbar = findViewById(R.id.materialToolbar);
        // The toolbar's navigation icon behaves like the system back action.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        /*MAP*/
        mapView = findViewById(R.id.historyMapView);
        // MapView needs onCreate with the saved state before getMapAsync is called in initMap.
        mapView.onCreate(savedInstanceState);
        initMap();
        /*CONTROLS*/
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);
        mapImageView = findViewById(R.id.mapImageView);
        screenDateTextView = findViewById(R.id.screenDateTextView);
        screenStartTextView = findViewById(R.id.screenStartTextView);
        screenHourTextView = findViewById(R.id.screenHourTextView);
        screenDistanceTextView = findViewById(R.id.screenDistanceTextView);
        shareScreenButton = findViewById(R.id.shareScreenButton);
        screenshotConstraintLayout = (ConstraintLayout) findViewById(R.id.screenshotConstraintLayout);
        buttonConstraintLayout = (ConstraintLayout) findViewById(R.id.buttonConstraintLayout);

        /*DATA*/
        getDataRest();

        // Sharing captures whatever the share layout shows at that moment, so pressing it before
        // the snapshot callback has run shares the layout without the map image and filled labels.
        shareScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareScreen();
            }
        });
    }

    /**
     * Always shares this activity's screenshot layout.
     */
    public void shareScreen() {
        takeScreenShotAndShare(this, this.screenshotConstraintLayout);
    }

    /**
     * Renders mView through its drawing cache, writes the bitmap as a PNG and sends it with
     * ACTION_SEND through a chooser. Any exception or error on the way, such as a failed write or
     * a URI the provider cannot serve, is caught and dropped, so nothing is shown to the user.
     */
    public void takeScreenShotAndShare(Context context, View mView) {
        try {
            Date now = new Date();
            // The name includes the current epoch milliseconds, so each share writes a new file in
            // the app-specific external pictures directory instead of overwriting an earlier one.
            File pictureFile = new File(context.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES), "żegluj-" + now.getTime() + ".png");
            View screenView = mView;
            // The button row is hidden only for the capture and restored right after, so it never
            // appears in the image.
            buttonConstraintLayout.setVisibility(View.GONE);
            screenView.setDrawingCacheEnabled(true);
            // createBitmap copies the cached bitmap; the copy is needed because turning the
            // drawing cache off on the next line destroys that cache.
            Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
            screenView.setDrawingCacheEnabled(false);
            buttonConstraintLayout.setVisibility(View.VISIBLE);
            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The authority must match a FileProvider declared for this app with a path covering
            // the external pictures directory; otherwise getUriForFile throws and the catch below
            // swallows it.
            Uri pUri = FileProvider.getUriForFile(LogbookShareActivity.this, "mobi.vallefen.provider", pictureFile);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, pUri);
            // Lets the receiving app read the content URI for this share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent,
                    getString(R.string.logbook_details_share)));
        } catch (Throwable throwable) {
            // errors from file handling or sharing are ignored
        }
    }

    /**
     * Requests the trip named by idTrace and idUserTraceGroup, rebuilds trace and regattaRace from
     * the JSON and schedules the map drawing. The loader is shown when the request starts and
     * hidden on failure or after a 200 response is handled.
     */
    public void getDataRest() {
        RequestParams params = new RequestParams();
        params.add("id", Integer.toString(idTrace));
        params.add("gid", Integer.toString(idUserTraceGroup));
        RestClient.get("history_trace", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is processed; any other status reaching onSuccess is ignored.
                if (statusCode == 200) {
                    try {
                        // A false result skips all parsing but still reaches the
                        // toggleLoader(false) call below.
                        boolean result = response.getBoolean("result");
                        if (result) {
                            // org.json returns a JSON null as the text "null" from getString, so
                            // this string check is how a null trace is skipped.
                            if (response.has("trace") && !response.getString("trace").equals("null")) {
                                JSONObject traceObj = response.getJSONObject("trace");
                                // A fresh Trace replaces any earlier one for each response.
                                trace = new Trace();
                                // id, distance, avgSpeed, maxSpeed, seconds, pausesSeconds and
                                // names are read without has checks, so each is required; a
                                // missing one throws JSONException into the outer catch, and the
                                // drawing timer is never scheduled.
                                trace.id = traceObj.getInt("id");
                                if (!traceObj.getString("traceName").equals("null")) {
                                    trace.traceName = traceObj.getString("traceName");
                                } else {
                                    trace.traceName= "";
                                }
                                // The integer distance is stored as a double; showShareTraceView
                                // treats it as metres when the unit id is below 2.
                                trace.distance = (double) traceObj.getInt("distance");
                                // Speeds arrive multiplied by ten, so 57 becomes 5.7.
                                trace.avgSpeed = traceObj.getInt("avgSpeed") / 10.0;
                                trace.maxSpeed = traceObj.getInt("maxSpeed") / 10.0;
                                // Whole seconds, later split into hours and minutes for the
                                // duration label.
                                trace.seconds = traceObj.getInt("seconds");
                                trace.pausesSeconds = traceObj.getInt("pausesSeconds");
                                // start is optional; text that does not match
                                // SIMPLE_DATE_TIME_FORMAT is logged and leaves trace.start unset,
                                // and then the snapshot callback leaves the date and start labels
                                // unchanged.
                                if (traceObj.has("start")) {
                                    String start = traceObj.getString("start");
                                    try {
                                        trace.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(start);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Parsed the same way as start.
                                if (traceObj.has("end")) {
                                    String end = traceObj.getString("end");
                                    try {
                                        trace.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(end);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The boat type picks the colour of type-0 lines in printOnMap.
                                if (traceObj.has("idBoatType")) {
                                    trace.boatType = traceObj.getInt("idBoatType");
                                }
                                if (traceObj.has("boatName")) {
                                    trace.boatName = traceObj.getString("boatName");
                                }
                                if (traceObj.has("traceDesc")) {
                                    // A JSON null description becomes an empty string; an absent
                                    // key leaves the field untouched.
                                    if (!traceObj.getString("traceDesc").equals("null")) {
                                        trace.traceDesc = traceObj.getString("traceDesc");
                                    } else {
                                        trace.traceDesc = "";
                                    }
                                }
                                if (traceObj.has("idUserBoat")) {
                                    // A JSON null boat id becomes 0.
                                    if (!traceObj.getString("idUserBoat").equals("null")) {
                                        trace.idUserBoat = traceObj.getInt("idUserBoat");
                                    } else {
                                        trace.idUserBoat = 0;
                                    }
                                }
                                trace.waterObjects = traceObj.getString("names");

                                // Trace or race
                                // "lines" -> trace, "traces" -> race
                                if (traceObj.has("lines")) {
                                    // Comparing the raw text with "[]" detects an empty array; an
                                    // empty array means the geometry is read from the locally
                                    // stored copy of this trace instead.
                                    if (!traceObj.getString("lines").equals("[]")) {
                                        JSONArray lines = traceObj.getJSONArray("lines");
                                        for (int i = 0; i < lines.length(); i++) {
                                            // get line from lines array
                                            JSONObject lineJson = lines.getJSONObject(i);
                                            // Each element holds its geometry as Base64 text of
                                            // WKB bytes plus an integer type; the decoded geometry
                                            // must be a LineString, because it is cast to one.
                                            byte[] binary = Base64.decode(lineJson.getString("lineBase64"), Base64.DEFAULT);
                                            WKBReader wkbReader = new WKBReader();
                                            try {
                                                Geometry geom = wkbReader.read(binary);
                                                TraceDataLine g = new TraceDataLine((LineString)geom, lineJson.getInt("type"));
                                                // save line into trace
                                                trace.lines.add(g);
                                            } catch (com.vividsolutions.jts.io.ParseException e) {
                                                // An unreadable line is logged and skipped, so the
                                                // remaining lines still load.
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // get line from realm
                                        Realm realm = Realm.getDefaultInstance();
                                        // The local history is looked up by the requested idTrace,
                                        // not by the id in the response.
                                        RealmResults<RMHistory> results = realm.where(RMHistory.class).equalTo("id", idTrace).findAll();
                                        if (results.size() > 0) {
                                            // Lines are matched through their history relation
                                            // using the first matching history's id, and rows with
                                            // a null line are skipped.
                                            RealmResults<RMHistoryLine> results1 = realm.where(RMHistoryLine.class).equalTo("history.id", results.get(0).realmGet$id()).findAll();
                                            for (RMHistoryLine l : results1) {
                                                if (l.realmGet$line() != null) {
                                                    // Stored lines are WKT text, unlike the WKB used in
                                                    // the response.
                                                    WKTReader wktReader = new WKTReader();
                                                    try {
                                                        Geometry geom = wktReader.read(l.realmGet$line());
                                                        TraceDataLine g = new TraceDataLine((LineString)geom, l.realmGet$type());
                                                        // save line into trace
                                                        trace.lines.add(g);
                                                    } catch (com.vividsolutions.jts.io.ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }


                                // Each entry's figures are added onto the values already parsed
                                // from the top-level object; for example a top-level distance of
                                // 1000 with entries of 400 and 600 gives 2000, and the speeds are
                                // summed the same way after dividing by ten.
                                if (traceObj.has("traces")) {
                                    JSONArray traces = traceObj.getJSONArray("traces");
                                    for (int i = 0; i < traces.length(); i++) {
                                        // add the stats of each trace to the total
                                        JSONObject t = traces.getJSONObject(i);
                                        trace.distance = trace.distance + t.getInt("distance");
                                        trace.avgSpeed = trace.avgSpeed + t.getInt("avgSpeed") / 10.0;
                                        trace.maxSpeed = trace.maxSpeed + t.getInt("maxSpeed") / 10.0;
                                        trace.seconds = trace.seconds + t.getInt("seconds");
                                        trace.pausesSeconds = trace.pausesSeconds + t.getInt("pausesSeconds");
                                    }
                                }

                                // regatta race
                                if (traceObj.has("idRace") && !traceObj.getString("idRace").equals("null")) {
                                    trace.idRace = traceObj.getInt("idRace");
                                }
                                // Gson fills the matching race fields first and the setters then
                                // set start, location, info, buoys and radius from the raw JSON. A
                                // JSONException here is caught locally, so the trace is still
                                // drawn, and regattaRace may be left partly filled.
                                if (traceObj.has("race")) {
                                    try {
                                        JSONObject regattaRaceJson = traceObj.getJSONObject("race");
                                        // format race data
                                        Gson gson = new Gson();
                                        // String.valueOf gives the JSON text of the object for
                                        // Gson to parse.
                                        regattaRace = gson.fromJson(String.valueOf(regattaRaceJson), RegattaRace.class);
                                        if (regattaRaceJson.has("start")) {
                                            String s = regattaRaceJson.getString("start");
                                            // set start date
                                            regattaRace.setStartDate(s);
                                        }
                                        if (regattaRaceJson.has("longitude") && regattaRaceJson.has("latitude")) {
                                            String lng = regattaRaceJson.getString("longitude");
                                            String lat = regattaRaceJson.getString("latitude");
                                            // Location is set only when both coordinates are
                                            // non-null; setLocation takes latitude first, the
                                            // reverse of the order the keys are read above.
                                            if (!lng.equals("null") && !lat.equals("null")) {
                                                regattaRace.setLocation(lat, lng);
                                            }
                                        }
                                        if (regattaRaceJson.has("info")) {
                                            regattaRace.setRegatta(regattaRaceJson.getJSONObject("info"));
                                        }
                                        if (regattaRaceJson.has("buoys")) {
                                            regattaRace.setBuoys(regattaRaceJson.getJSONArray("buoys"));
                                        }
                                        if (regattaRaceJson.has("locationRadius")) {
                                            regattaRace.setLocationRadius(regattaRaceJson.getInt("locationRadius"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }


                                // The timer fires on a background thread, so drawing is posted
                                // back to the UI thread; if the map or its style is not ready when
                                // it fires, printOnMap draws nothing.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                printOnMap(true, true);
                                            }
                                        });
                                    }
                                }, 300);
                            }
                        }
                        // Reached for both a true and a false result, after the timer is scheduled
                        // but before the drawing runs.
                        toggleLoader(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                // Called when the request begins, before any response arrives.
                toggleLoader(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Hides the loader and leaves the error to the default handler; no message is
                // shown to the user.
                toggleLoader(false);
                super.onFailure(statusCode, headers, e, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are routed into the JSON failure path with a null body,
                // so both failure kinds hide the loader.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden loader takes no layout space.
     */
    public void toggleLoader(boolean enable) {
        if (enable) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inicjalizowanie mapy
     */
    public void initMap() {
        // The callback arrives later; until then mapboxMap is null and printOnMap returns without
        // drawing.
        mapView.getMapAsync(mapboxMap -> {

            this.mapboxMap = mapboxMap;
            // Style loading is asynchronous, and getStyle() returns null until it finishes, which
            // is what printOnMap checks before adding sources and layers.
            mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.example/styles/osm-bright/style.json"));

            // disable Mapbox logo, attribution and compass
            this.mapboxMap.getUiSettings().setLogoEnabled(false);
            // Logo, attribution and compass are turned off on the map's UI settings.
            this.mapboxMap.getUiSettings().setAttributionEnabled(false);
            this.mapboxMap.getUiSettings().setCompassEnabled(false);

        });

    }

    /**
     * Draws the trace lines and the regatta buoys on the map, zooms to the trace
     * and prepares the share view.
     */
    public void printOnMap(boolean addToMap, boolean zoom) {
        // Needs a loaded style and at least one line; otherwise it returns without drawing and
        // without taking the snapshot.
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            if (trace != null && trace.lines.size() > 0) {
                // Bounds LatLng
                Double maxLat = trace.lines.get(0).line.getPointN(0).getY();
                Double minLat = trace.lines.get(0).line.getPointN(0).getY();
                Double maxLng = trace.lines.get(0).line.getPointN(0).getX();
                Double minLng = trace.lines.get(0).line.getPointN(0).getX();


                for (TraceDataLine traceDataLine : trace.lines) {
                    for (int i = 0; i < traceDataLine.line.getNumPoints(); i++) {
                        if (traceDataLine.line.getPointN(i).getY() > maxLat) {
                            maxLat = traceDataLine.line.getPointN(i).getY();
                        }
                        if (traceDataLine.line.getPointN(i).getY() < minLat) {
                            minLat = traceDataLine.line.getPointN(i).getY();
                        }
                        if (traceDataLine.line.getPointN(i).getX() > maxLng) {
                            maxLng = traceDataLine.line.getPointN(i).getX();
                        }
                        if (traceDataLine.line.getPointN(i).getX() < minLng) {
                            minLng = traceDataLine.line.getPointN(i).getX();
                        }
                    }
                }

                // Two opposite corners are enough for the builder to span the whole box.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(maxLat, minLng)) // Northwest
                        .include(new LatLng(minLat, maxLng)) // Southeast
                        .build();


                // Source and layer ids run historyTrace-0, historyTrace-1 and so on in line order;
                // a line whose id already has a source is skipped, and idx grows only when a
                // source is added.
                int idx = 0;
                for (TraceDataLine traceDataLine : trace.lines) {
                    List<Point> list = new ArrayList<>();
                    for (int i = 0; i < traceDataLine.line.getNumPoints(); i++) {
                        // GeoJSON points take longitude first, so X goes before Y.
                        list.add(Point.fromLngLat(traceDataLine.line.getPointN(i).getX(), traceDataLine.line.getPointN(i).getY()));
                    }

                    if (mapboxMap.getStyle().getSource("historyTrace-" + idx) == null) {
                        com.mapbox.geojson.LineString line = com.mapbox.geojson.LineString.fromLngLats(list);

                        GeoJsonSource geoJsonSource = new GeoJsonSource("historyTrace-" + idx, line);
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        // select line color
                        int lColor;
                        // Type-0 lines use the boat-type colour: types 1 to 4 use their own
                        // entries, and any other type, including 0 or below, uses entry 5, so boat
                        // type 7 gets entry 5. Lines of any other type use traceYellow.
                        if (traceDataLine.type == 0) {
                            // boat color
                            if (trace.boatType > 0) {
                                lColor = (trace.boatType == 1) ? MainActivity.boatTypesColors.get(1) :
                                        (trace.boatType == 2) ? MainActivity.boatTypesColors.get(2) :
                                                (trace.boatType == 3) ? MainActivity.boatTypesColors.get(3) :
                                                        (trace.boatType == 4) ? MainActivity.boatTypesColors.get(4) :
                                                                MainActivity.boatTypesColors.get(5);
                            } else {
                                lColor = MainActivity.boatTypesColors.get(5);
                            }
                        } else {
                            // water object trace
                            lColor = MainActivity.traceYellow;
                        }

                        // The layer shares its source's id; layer ids and source ids are kept
                        // apart in the style.
                        LineLayer lineLayer = new LineLayer("historyTrace-" + idx, "historyTrace-" + idx);
                        // Every trace line gets width 5 and opacity 0.8.
                        lineLayer.setProperties(
                                PropertyFactory.lineWidth(5f),
                                PropertyFactory.lineColor(lColor),
                                PropertyFactory.lineOpacity(.8f)
                        );
                        mapboxMap.getStyle().addLayer(lineLayer);

                        idx++;
                    }
                }

                // Add buoys to the map
                if (trace.idRace != null && regattaRace != null) {

                    // Feature -> id, buoyType
                    List<Feature> buoys = new ArrayList<>();
                    // Buoy features go in this order: first finish buoy with buoyType "1", the
                    // course buoys with "0", then the second finish buoy with "2". finishBuoys
                    // must hold at least two points, or get(0) or get(1) throws.
                    Feature feature = Feature.fromGeometry(
                            Point.fromLngLat(
                                    regattaRace.finishBuoys.get(0).getCoordinate().x,
                                    regattaRace.finishBuoys.get(0).getCoordinate().y
                            )
                    );
                    // Every buoy feature carries the race id as a string property.
                    feature.addStringProperty("id", Integer.toString(regattaRace.id));
                    feature.addStringProperty("buoyType", "1");
                    buoys.add(feature);
                    // Course buoys are all tagged "0" and so get the default icon in the symbol
                    // layer below.
                    for (com.vividsolutions.jts.geom.Point p : regattaRace.buoys) {
                        Feature f = Feature.fromGeometry(
                                Point.fromLngLat(
                                        p.getCoordinate().x,
                                        p.getCoordinate().y
                                )
                        );
                        f.addStringProperty("id", Integer.toString(regattaRace.id));
                        f.addStringProperty("buoyType", "0");
                        buoys.add(f);
                    }
                    Feature feature1 = Feature.fromGeometry(
                            Point.fromLngLat(
                                    regattaRace.finishBuoys.get(1).getCoordinate().x,
                                    regattaRace.finishBuoys.get(1).getCoordinate().y
                            )
                    );
                    feature1.addStringProperty("id", Integer.toString(regattaRace.id));
                    feature1.addStringProperty("buoyType", "2");
                    buoys.add(feature1);


                    // trace
                    Feature feature3 = null;
                    // When the race has its own line, it becomes a single line feature; otherwise
                    // no race line source is created.
                    if (regattaRace.trace != null) {
                        List<Point> buoysList = new ArrayList<>();
                        for (int i = 0; i < regattaRace.trace.getNumPoints(); i++) {
                            buoysList.add(Point.fromLngLat(regattaRace.trace.getPointN(i).getX(), regattaRace.trace.getPointN(i).getY()));
                        }
                        com.mapbox.geojson.LineString lineString = com.mapbox.geojson.LineString.fromLngLats(buoysList);
                        feature3 = Feature.fromGeometry(lineString);
                        feature3.addStringProperty("id", Integer.toString(regattaRace.id));
                    }

                    // if style is loaded and data doesn't exist create
                    if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("regattasBuoys") == null) {
                        FeatureCollection fc = FeatureCollection.fromFeatures(buoys);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("regattasBuoys", fc);
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        Map<Integer, Bitmap> imagesIds = new HashMap<>();
                        // Each drawable is looked up by the name stored in
                        // MainActivity.buoysImages and cast to BitmapDrawable; keys 0, 1 and 2 are
                        // read below, so the map needs entries for them.
                        for (Map.Entry<Integer, String> entry : MainActivity.buoysImages.entrySet()) {
                            BitmapDrawable originalMarker = (BitmapDrawable) ContextCompat.getDrawable(LogbookShareActivity.this, getResources().getIdentifier(entry.getValue(), "drawable", getPackageName()));
                            imagesIds.put(entry.getKey(), (originalMarker != null) ? originalMarker.getBitmap() : null);
                        }
                        Bitmap srcBoatImageStart = imagesIds.get(0);
                        Bitmap srcBoatImageMeta = imagesIds.get(1);
                        Bitmap srcBoatImageFinish = imagesIds.get(2);
                        // Images are added only when the style lacks them, so an image already in
                        // the style keeps its first bitmap.
                        if (mapboxMap.getStyle().getImage("regattaRacesBuoys-0") == null) {
                            mapboxMap.getStyle().addImage("regattaRacesBuoys-0", srcBoatImageStart);
                        }
                        if (mapboxMap.getStyle().getImage("regattaRacesBuoys-1") == null) {
                            mapboxMap.getStyle().addImage("regattaRacesBuoys-1", srcBoatImageMeta);
                        }
                        if (mapboxMap.getStyle().getImage("regattaRacesBuoys-2") == null) {
                            mapboxMap.getStyle().addImage("regattaRacesBuoys-2", srcBoatImageFinish);
                        }

                        // match on buoyType: "1" picks image 1, "2" picks image 2, and anything
                        // else, including the course buoys' "0", uses the default image 0.
                        // iconAllowOverlap keeps close buoys from hiding each other, and the
                        // offset moves each icon 4 px right and 12 px up.
                        SymbolLayer symbolLayer = new SymbolLayer("regattasBuoys", "regattasBuoys");
                        symbolLayer.setProperties(
                                PropertyFactory.iconImage(
                                        Expression.match(Expression.get("buoyType"), Expression.literal("regattaRacesBuoys-0"),
                                                Expression.stop("1", Expression.literal("regattaRacesBuoys-1")),
                                                Expression.stop("2", Expression.literal("regattaRacesBuoys-2"))
                                        )
                                ),
                                PropertyFactory.iconSize(.75f),
                                PropertyFactory.iconAllowOverlap(true),
                                PropertyFactory.iconOffset(Expression.literal(new float[]{4f, -12f}))
                        );
                        mapboxMap.getStyle().addLayer(symbolLayer);


                        if (feature3 != null) {
                            FeatureCollection fc2 = FeatureCollection.fromFeature(feature3);
                            GeoJsonSource geoJsonSource2 = new GeoJsonSource("regattasLines", fc2);
                            mapboxMap.getStyle().addSource(geoJsonSource2);

                            // The race line is drawn wide and at 0.2 opacity in the race colour.
                            LineLayer lineLayer = new LineLayer("regattasLines", "regattasLines");
                            lineLayer.setProperties(
                                    PropertyFactory.lineColor(MainActivity.regattaRaceColor),
                                    PropertyFactory.lineWidth(5f),
                                    PropertyFactory.lineOpacity(.2f)
                            );
                            // addLayerBelow puts the race line under the buoy icons so it never
                            // covers them.
                            mapboxMap.getStyle().addLayerBelow(lineLayer, "regattasBuoys");
                        }
                    }
                }


                // Padding is left, top, right and bottom in pixels, so the bounds are fitted 25 px
                // from the top and sides and 280 px from the bottom.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25, 25, 25, 280));
                // The snapshot is scheduled as soon as the camera animation starts, not when it
                // ends; showShareTraceView waits 500 ms before taking it.
                showShareTraceView();
            }
        }
    }


    /**
     * After 500 ms on a timer thread, posts to the UI thread to snapshot the map and fill the
     * share labels from trace. It uses mapboxMap and trace without null checks, relying on
     * printOnMap, its only caller here, having checked both.
     */
    public void showShareTraceView() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The snapshot bitmap arrives asynchronously in this callback.
                        mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                mapSnapshotBitmap = bitmap;
                                mapImageView.setImageBitmap(bitmap);

                                // The date and start labels keep their layout text when start is
                                // missing.
                                if (trace.start != null) {
                                    String date = Names.DOT_SIMPLE_DATE_FORMAT.format(trace.start);
                                    screenDateTextView.setText(date);

                                    String time = Names.HOURS_FORMAT.format(trace.start);
                                    screenStartTextView.setText(time);
                                }

                                // Example: 5000 seconds gives hrs 1 and mins (5000 - 3600) / 60 =
                                // 23, shown as "1h 23m"; under an hour only minutes show, so 2700
                                // gives "45m". Leftover seconds are dropped.
                                int hrs = trace.seconds / 60 / 60;
                                int mins = (trace.seconds - (hrs * 60 * 60)) / 60;
                                String hoursMinutes = ((hrs > 0) ? Integer.toString(hrs) + "h " : "") + Integer.toString(mins) + "m";
                                screenHourTextView.setText(hoursMinutes);

                                // Unit ids below 2 print metres or kilometres directly: 850 shows
                                // "850" with the metre label and 12345 shows "12.3" with the km
                                // label. Other units convert through MyUnits and use its
                                // abbreviation with one decimal.
                                if (MyUnits.getUnit(sharedPreferences).id < 2) {
                                    if (trace.distance < 1000) {
                                        // Locale.ENGLISH keeps a dot as the decimal separator
                                        // whatever the device locale.
                                        String meters = String.format(Locale.ENGLISH,
                                                "%.0f", trace.distance) + " " + getString(R.string.stats_meter);
                                        screenDistanceTextView.setText(meters);
                                    } else {
                                        String kilos = String.format(Locale.ENGLISH,
                                                "%.1f", (trace.distance / 1000)) + " " + getString(R.string.stats_km);
                                        screenDistanceTextView.setText(kilos);
                                    }
                                } else {
                                    String d = String.format(Locale.ENGLISH,
                                            "%.1f", MyUnits.getDistanceValue(trace.distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                    screenDistanceTextView.setText(d);
                                }
                            }
                        });
                    }
                });
            }
        }, 500);
    }

    /**
     * Each lifecycle callback from here on forwards to the MapView after the superclass call,
     * which the map SDK requires for the view to start, pause and free its rendering.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the MapView's resources once the activity is destroyed.
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Lets the map free cached resources when the system runs low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Lets the MapView store its own state in the bundle that onCreate later passes back to
     * mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
