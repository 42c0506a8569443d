package mobi.vallefen.sail;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.ContextModalCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.helpers.SwipeGestureListener;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Weather;
import mobi.vallefen.models.objects.WeatherData;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMRoutePoints;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {

    public View rootView;
    ConstraintLayout loaderConstraintLayout;
    public RelativeLayout noWeatherRelativeLayout;
    public RelativeLayout isWeatherRelativeLayout;

    public MapboxMap mapboxMap;

    public Location location;
    public ImageView actWeatherImageView;
    public ImageView actWindDirImageView;
    public TextView actWindTextView;
    public TextView actTemperatureTextView;
    public static List<Feature> list;
    public Button contextCloseButton;
    public LinearLayout contextFragmentLinearLayout;
    public TextView contextNameTextView;
    public static SharedPreferences sharedPreferences;

    /**
     * Asks the server for a route from the current location to the trace location, stores it in
     * Realm and starts it. Without a selected water object, only an alert is shown.
     */
    public void setRoute() {
        if(Sailing.getInstance().waterObject == null) {
            if (getActivity() != null)
                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_route_no_water_object),1);
        } else {
            Location location = Sailing.getInstance().currentLocation;
            Location traceLocation = Sailing.getInstance().traceLocation;
            // Both ends of the route are required. Without them the method returns with no
            // message.
            if(location == null || traceLocation == null) return;

            RequestParams params = new RequestParams();
            params.put("c", 2);
            params.put("d", 2000);
            // x carries latitude and y carries longitude, for both the current and the trace
            // location.
            params.put("x0", location.getLatitude());
            params.put("y0", location.getLongitude());
            params.put("x1", traceLocation.getLatitude());
            params.put("y1", traceLocation.getLongitude());

            RestClient.get("get_route", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    if(getActivity() != null)
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_trace_set_route), 3);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Any status other than 200 that reaches onSuccess is ignored with no message.
                    if (statusCode == 200) {
                        try {
                            if (response.getBoolean("result")) {
                                // The loader is hidden only when result is true. The error
                                // branches leave it as it is.
                                toggleLoader(false);
                                List<Location> routeLocations = new ArrayList<Location>();
                                List<String> routeWays = new ArrayList<String>();
                                List<LineString> resultLines = new ArrayList<>();

                                JSONArray jsonArrRoutes = response.getJSONArray("routes");
                                if(jsonArrRoutes.length() == 1) {

                                    JSONArray jsonArrCoords = response.getJSONArray("coords");
                                    if(jsonArrCoords.length() > 0) {
                                        for(int i=0; i<jsonArrCoords.length(); i++) {
                                            JSONObject jsonObjectWO = jsonArrCoords.getJSONObject(i).getJSONObject("wo");
                                            // A water object gives a name only when both
                                            // closest_lat and closest_lon are present and
                                            // non-empty.
                                            if(jsonObjectWO.has("closest_lat") && !jsonObjectWO.getString("closest_lat").equals("") && jsonObjectWO.has("closest_lon") && !jsonObjectWO.getString("closest_lon").equals("")) {
                                                routeWays.add(jsonObjectWO.getString("name"));
                                            }
                                        }

                                        for(int i=0; i<jsonArrRoutes.length(); i++) {
                                            JSONObject jsonObjectRoute = jsonArrRoutes.getJSONObject(i);
                                            if(i == 0) {
                                                if(jsonObjectRoute.has("startg") && jsonObjectRoute.getJSONArray("startg").length() >= 2) {
                                                    // The server arrays are in longitude, latitude
                                                    // order, so index 0 goes to longitude and index 1 to
                                                    // latitude.
                                                    Double lng = Double.valueOf(jsonObjectRoute.getJSONArray("startg").get(0).toString());
                                                    Double lat = Double.valueOf(jsonObjectRoute.getJSONArray("startg").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    routeLocations.add(location);
                                                }
                                            }
                                            // Identity comparison, not equals(): the "end"
                                            // coordinates are used only when traceLocation is the
                                            // very same object as homeLocation. Any other target,
                                            // even one at the same position, uses "endg".
                                            if(Sailing.getInstance().traceLocation == Sailing.getInstance().homeLocation) {
                                                if(jsonObjectRoute.has("end") && jsonObjectRoute.getJSONArray("end").length() >= 2) {
                                                    Double lng = Double.valueOf(jsonObjectRoute.getJSONArray("end").get(0).toString());
                                                    Double lat = Double.valueOf(jsonObjectRoute.getJSONArray("end").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    // Each route overwrites slot i+1 with its end point.
                                                    // With the single route accepted here, the list ends
                                                    // as [start, end], which is what the size check
                                                    // further down expects.
                                                    if(i + 1 < routeLocations.size()) routeLocations.remove(i+1);
                                                    routeLocations.add(i+1, location);
                                                }
                                            } else {
                                                if(jsonObjectRoute.has("endg") && jsonObjectRoute.getJSONArray("endg").length() >= 2) {
                                                    double lng = Double.parseDouble(jsonObjectRoute.getJSONArray("endg").get(0).toString());
                                                    double lat = Double.parseDouble(jsonObjectRoute.getJSONArray("endg").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    if(i + 1 < routeLocations.size()) routeLocations.remove(i+1);
                                                    routeLocations.add(i+1, location);
                                                }
                                            }
                                            if(jsonObjectRoute.has("reduced")) {
                                                String WKTRoute = jsonObjectRoute.getString("reduced");
                                                try {
                                                    resultLines.add((LineString) new WKTReader().read(WKTRoute));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    }
                                    // Stored routes are replaced only when the reply gives exactly
                                    // one start, one end and one parsed line. Anything else keeps
                                    // the previous stored route and shows the no-route alert.
                                    if(routeLocations.size() == 2 && resultLines.size() == 1) {
                                        Realm realm = Realm.getDefaultInstance();
                                        RealmResults<RMRoutePoints> results = realm.where(RMRoutePoints.class).findAll();
                                        // The old points are deleted and committed in their own
                                        // transaction before the new ones are inserted. So the
                                        // stored route is empty for a short time between the two
                                        // commits.
                                        realm.beginTransaction();
                                        results.deleteAllFromRealm();
                                        realm.commitTransaction();
                                        realm.beginTransaction();
                                        for(int i=0; i<routeLocations.size(); i++) {
                                            RMRoutePoints rmRoutePoints = new RMRoutePoints();
                                            // lp keeps the point order, 0 for the start and 1 for
                                            // the end.
                                            rmRoutePoints.realmSet$lp(i);
                                            rmRoutePoints.realmSet$latitude(routeLocations.get(i).getLatitude());
                                            rmRoutePoints.realmSet$longitude(routeLocations.get(i).getLongitude());
                                            // Names come from routeWays by the same index as the
                                            // points. They line up only while the coords entries
                                            // yield one name per route point.
                                            rmRoutePoints.realmSet$name(routeWays.get(i));
                                            // Only the first point gets the route geometry, since
                                            // resultLines holds a single line here.
                                            if( i < resultLines.size() ) rmRoutePoints.realmSet$line( resultLines.get(i).toString() );
                                            realm.insertOrUpdate(rmRoutePoints);
                                        }
                                        realm.commitTransaction();

                                        Sailing.getInstance().startRoute(getContext());

                                    } else {
                                        if(getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_route), 1);
                                        }
                                    }
                                } else {
                                    if(getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_route), 1);
                                    }
                                }
                            } else {
                                // Only error codes 204 and 206 show an alert. Other codes show
                                // nothing, and a missing code shows the generic REST error.
                                JSONObject error = response.getJSONObject("error");
                                if (error.has("code")) {
                                    int code = error.getInt("code");
                                    if (code == 204) {
                                        if(getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_bad_coords), 1);
                                        }
                                    }
                                    if (code == 206) {
                                        if(getActivity() != null)
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_water), 1);
                                    }
                                } else {
                                    if(getActivity() != null)
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(getActivity() != null)
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    public void loadWeatherToMap() {
        try {
            if(Weather.getInstance().lastUpdate != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, -3);
                // Weather is shown only if it was updated within the last 3 hours. Otherwise both
                // panels keep their current visibility.
                if(Weather.getInstance().lastUpdate.getTime() > cal.getTime().getTime()) {
                    noWeatherRelativeLayout.setVisibility(View.INVISIBLE);
                    isWeatherRelativeLayout.setVisibility(View.VISIBLE);
                    int gmt = 0;
                    actWeatherImageView = this.rootView.findViewById(R.id.actWeatherImageView);
                    actWindTextView = this.rootView.findViewById(R.id.actWindTextView);
                    actWindDirImageView = this.rootView.findViewById(R.id.actWindDirImageView);
                    // pick the hourly forecast closest to the current time
                    int smallestDifference = 0;
                    for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                        Date forecastDate = Weather.getInstance().forecastHourly.get(i).date;
                        if (forecastDate != null) {
                            Calendar cal2 = Calendar.getInstance();
                            cal2.setTime(forecastDate);
                            // The forecast time is the entry date plus its hour offset. For
                            // example, a date of 12:00 with hour 3 is compared as 15:00.
                            cal2.add(Calendar.HOUR, Weather.getInstance().forecastHourly.get(i).hour);
                            Date forecastCheckDate = cal2.getTime();
                            // The first entry seeds the smallest difference. Later entries replace
                            // it only when strictly closer, so on a tie the earlier one wins.
                            // Entries with a null date are skipped.
                            if (i == 0) {
                                smallestDifference = Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()));
                                gmt = i;
                            } else {
                                if (smallestDifference > Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()))) {
                                    smallestDifference = Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()));
                                    gmt = i;
                                }
                            }
                        }
                    }
                    if (Weather.getInstance().forecastHourly.size() > gmt) {
                        WeatherData weatherData = Weather.getInstance().forecastHourly.get(gmt);
                        if (weatherData.image == null) {
                            RequestParams rp = new RequestParams();
                            // A copy of gmt is needed so the async callback can capture the index.
                            int finalGmt = gmt;
                            RestClient.getFromUrl(weatherData.imageUrl + "@1x.png", rp, new BinaryHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                                    // The bitmap is cached back on the forecast entry so later
                                    // calls skip the download. The size check avoids writing into
                                    // a list that was emptied meanwhile.
                                    if (Weather.getInstance().forecastHourly.size() > 0)
                                        Weather.getInstance().forecastHourly.get(finalGmt).image = bitmap;
                                    actWeatherImageView.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                    // download failed
                                }
                            });
                        } else {
                            actWeatherImageView.setImageBitmap(weatherData.image);
                        }
                        if(getActivity() != null) {
                            // The temperature is rounded to a whole degree, so 17.6 shows as 18.
                            String temp = Integer.toString((int) Math.round(weatherData.temperature)) + getActivity().getString(R.string.weather_temperature_c);
                            actTemperatureTextView.setText(temp);
                        }
                        // Wind is shown only when the map style is loaded, because the arrow uses
                        // the camera bearing. Otherwise the text shows "-" and the arrow is
                        // hidden.
                        if(weatherData.wind != null && mapboxMap != null && mapboxMap.getStyle() != null) {
                            if(getActivity() != null) {
                                String wind = Double.toString(weatherData.wind) + " " + getActivity().getString(R.string.weather_wind_unit);
                                actWindTextView.setText(wind);
                                if (weatherData.windDirection != null) {
                                    actWindDirImageView.setVisibility(View.VISIBLE);
                                    Bitmap arrowBitmap = ((BitmapDrawable) actWindDirImageView.getDrawable()).getBitmap();
                                    Float direction = weatherData.windDirection.floatValue();
                                    if(Sailing.getInstance().currentLocation != null)
                                        direction = (float) Sailing.getInstance().currentLocation.getBearing() + (float) mapboxMap.getCameraPosition().bearing + (float) weatherData.windDirection.intValue();
                                    Drawable rotatingIcon = Pop.getRotateDrawable(arrowBitmap, direction,getResources());
                                    actWindDirImageView.setImageDrawable(rotatingIcon);
                                } else {
                                    actWindDirImageView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            actWindTextView.setText("-");
                            actWindDirImageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the camera to a position saved under al_b, al_l and al_z. All three keys must exist.
     */
    public void loadAppLink() {
        if(getActivity() != null && sharedPreferences.contains("al_b") && sharedPreferences.contains("al_l") && sharedPreferences.contains("al_z")) {
            if (mapboxMap != null && mapboxMap.getStyle() != null) {

                // The values are stored as floats, so coordinates lose precision beyond float
                // range. Zoom defaults to 18.
                double lat = (double) sharedPreferences.getFloat("al_b", 0f);
                double lon = (double) sharedPreferences.getFloat("al_l", 0f);
                double zoom = (double) sharedPreferences.getFloat("al_z", 18f);

                // The keys are removed before the camera moves, so a stored link is applied only
                // once.
                sharedPreferences.edit().remove("al_b").apply();
                sharedPreferences.edit().remove("al_l").apply();
                sharedPreferences.edit().remove("al_z").apply();

                // The argument order is longitude, latitude, zoom.
                animateCameraToLocation(Double.valueOf(lon), Double.valueOf(lat), Double.valueOf(zoom));
            } else {
                // map style not ready yet, retry later
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadAppLink();
                            });
                        }
                    }
                }, 1000);
            }
        }
    }

    public void loadPlacesToMap() {
        if(getActivity() != null) {
            // Until the style is loaded, the method schedules itself again after one second on the
            // UI thread.
            if( mapboxMap.getStyle() == null ) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadPlacesToMap();
                            });
                        }
                    }
                }, 1000);
            } else {
                if(Sailing.getInstance().homeLocation != null) {
                    // If a home source already exists, only its point is moved. Otherwise the
                    // source, icon image and symbol layer are all added under the id
                    // "homeLocation".
                    if(mapboxMap.getStyle().getSource("homeLocation") != null) {
                        GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("homeLocation");
                        if (source != null)
                            source.setGeoJson(Point.fromLngLat(Sailing.getInstance().homeLocation.getLongitude(), Sailing.getInstance().homeLocation.getLatitude()).toJson());
                    } else {
                        GeoJsonSource geoJsonHomeSource = new GeoJsonSource("homeLocation", Point.fromLngLat(Sailing.getInstance().homeLocation.getLongitude(), Sailing.getInstance().homeLocation.getLatitude()).toJson());
                        mapboxMap.getStyle().addSource(geoJsonHomeSource);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_marker_map);
                        mapboxMap.getStyle().addImage("homeLocation",icon);
                        SymbolLayer homeLayer = new SymbolLayer("homeLocation", "homeLocation");
                        // Overlap is allowed so the home icon is never hidden by collisions. The
                        // offset of -14 raises the icon so its tip sits on the point.
                        homeLayer.setProperties(PropertyFactory.iconImage("homeLocation"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconOffset(Expression.literal(new float[] {0f, -14f})));
                        mapboxMap.getStyle().addLayer(homeLayer);
                    }
                } else {
                    // The layer is removed before its source, because a source still used by a
                    // layer cannot be removed.
                    if(mapboxMap.getStyle().getLayer("homeLocation") != null)
                        mapboxMap.getStyle().removeLayer("homeLocation");
                    if(mapboxMap.getStyle().getSource("homeLocation") != null)
                        mapboxMap.getStyle().removeSource("homeLocation");
                }
            }
        }
    }

    public void fixDevicesView() {

        if(getActivity() == null) return;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen diagonal in inches is rounded to tenths and scaled by 10. For example, 3 by 4
        // inches gives 5.0, stored as 50.
        double yi = dm.heightPixels/dm.ydpi;
        double xi = dm.widthPixels/dm.xdpi;
        double screenInches = Math.sqrt(xi*xi + yi*yi);
        screenInches = Math.round(screenInches * 10.0);
    }

    public void hideLoader() {
        this.loaderConstraintLayout.setVisibility(View.GONE);
        this.loaderConstraintLayout.setOnClickListener(null);
    }

    @Subscribe
    public void onContextModalCallback(final ContextModalCallback callback) {
        contextFragmentLinearLayout.setVisibility(View.VISIBLE);
        // An empty name leaves the previous text in place.
        if(!callback.objectName.equals("")) {
            contextNameTextView.setText(callback.objectName);
        }
        contextCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the static context fragment and tag in MainActivity, as well as
                // hiding the panel.
                MainActivity.contextFragment = null;
                MainActivity.contextFragmentTag = null;
                contextFragmentLinearLayout.setOnClickListener(null);
                contextFragmentLinearLayout.setVisibility(View.GONE);
                contextNameTextView.setText("");
            }
        });
        // An empty click listener makes the panel clickable, so taps on it are consumed and do not
        // reach the views beneath.
        contextFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        SwipeGestureListener mygestureListener = new SwipeGestureListener() {

            @Override
            public void onSwipeUp() {
                // Swipe up opens the chooser only while a context fragment is set. It hides the
                // panel but, unlike swipe down, keeps the fragment and tag.
                if (MainActivity.contextFragment != null && getActivity() != null) {
                    Bundle bundle = new Bundle();
                    // from 2 and the context name are passed to the chooser as the bundle values
                    // "from" and "type".
                    bundle.putInt("from", 2);
                    bundle.putString("type", callback.contextName);
                    ChooseBottomSheetDialogFragment fragment = new ChooseBottomSheetDialogFragment(bundle);
                    fragment.show(getActivity().getSupportFragmentManager(), "menu");
                    contextFragmentLinearLayout.setVisibility(View.GONE);
                    contextFragmentLinearLayout.setOnClickListener(null);
                    contextNameTextView.setText("");
                }
            }

            @Override
            public void onSwipeDown() {
                MainActivity.contextFragment = null;
                MainActivity.contextFragmentTag = null;
                contextFragmentLinearLayout.setOnClickListener(null);
                contextFragmentLinearLayout.setVisibility(View.GONE);
                contextNameTextView.setText("");
            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }
        };
        GestureDetector mygesturedetector = new GestureDetector(getActivity(), mygestureListener);
        contextFragmentLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch result comes from the gesture detector alone, which turns swipes on
                // the panel into the callbacks above.
                return mygesturedetector.onTouchEvent(event);
            }
        });
    }

    public void loadEventsToMap() {

        if(mapboxMap != null) {
            Realm realm = Realm.getDefaultInstance();
            // When events are shown on the map and allEvents is set, the in-memory list is kept as
            // is. In every other case it is rebuilt from all stored RMEvent rows.
            if (EventsFilters.getInstance().showOnMap) {
                if (!Sailing.getInstance().allEvents) {
                    final RealmResults<RMEvent> results = realm.where(RMEvent.class).findAll();
                    Sailing.getInstance().events.clear();
                    if (results.size() > 0) {
                        for (RMEvent rmEvent : results) {
                            Event event = new Event(rmEvent);
                            Sailing.getInstance().events.add(event);
                        }
                    }
                }
            } else {
                final RealmResults<RMEvent> results = realm.where(RMEvent.class).findAll();
                Sailing.getInstance().events.clear();
                for (RMEvent rmEvent : results) {
                    Event event = new Event(rmEvent);
                    Sailing.getInstance().events.add(event);
                }
            }

            // Nothing is drawn when the list is empty. Layers drawn earlier are left on the map.
            if (Sailing.getInstance().events.size() > 0) {
                boolean showEventsLayer = true;
                if(getActivity() != null) {
                    // This assigns the static preferences that loadAppLink also reads. The events
                    // layer defaults to visible when the flag is unset or no activity exists.
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showEventsLayer = sharedPreferences.getBoolean("showEventsLayer", true);
                }
                new EventsAsync(mapboxMap, showEventsLayer).execute(Sailing.getInstance().events);
            }
        }
    }

}
