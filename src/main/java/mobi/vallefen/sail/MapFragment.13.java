package mobi.vallefen.sail;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.BoatTypeEvent;
import mobi.vallefen.callbacks.ChangeMapStyleEvent;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.FiltersOnMapEvent;
import mobi.vallefen.callbacks.LoadingEvent;
import mobi.vallefen.callbacks.MainMapVisibleEvent;
import mobi.vallefen.callbacks.MessagesBadgeEvent;
import mobi.vallefen.callbacks.MyPortCallback;
import mobi.vallefen.callbacks.NoticeOpenEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.RegattaJoinEvent;
import mobi.vallefen.callbacks.RegattasTapCallback;
import mobi.vallefen.callbacks.ShowNoticesCountEvent;
import mobi.vallefen.callbacks.TraceEvent;
import mobi.vallefen.helpers.MapMenu;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Notice;
import mobi.vallefen.models.objects.Regatta;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Weather;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Map screen fragment. It receives bus events to open notices, move the camera, trace routes and
 * refresh map layers, and it manages the regatta buttons and the map view's lifecycle.
 */
public class MapFragment extends Fragment {
    public static SharedPreferences sharedPreferences;
    public static List<Feature> list;
    public MapView mapView;
    public MapboxMap mapboxMap;
    public Animation regattaAnimation;
    public Animation regattaAnimation2;
    public ImageButton regattaActionButton;
    NotificationManager notificationManager;
    Runnable runnableProCheck;
    public boolean firstLocation = false;
    public int comebackCounter = 1;
    public boolean comebackLocation = true;
    public boolean menuOn = false;
    public ImageButton racingBackActionButton;
    public static boolean loadingData = false;
    public LocationListener locationListener;
    public Location location;
    public static Bitmap fillPatternImage;
    public static boolean isModalVisible = false;
    int permissionCheckCount = 0;
    Handler handlerProCheck = new Handler();
    public static RegattaRace raceToFragment;

    /**
     * Looks the notice up by id in one of three lists chosen by event.type: 0 is noticesImp, 1 is
     * noticesNew, 2 is noticesOld. If an id appears more than once, the last match wins. An
     * unknown type or an id that is not found leaves notice null, and nothing happens.
     */
    @Subscribe
    public void onNoticeOpenEvent(NoticeOpenEvent event) {
        Notice notice = null;
        if (event.type == 0) {
            for (int i = 0; i < Sailing.getInstance().noticesImp.size(); i++) {
                if (Sailing.getInstance().noticesImp.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesImp.get(i);
                }
            }
        }
        if (event.type == 1) {
            for (int i = 0; i < Sailing.getInstance().noticesNew.size(); i++) {
                if (Sailing.getInstance().noticesNew.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesNew.get(i);
                }
            }
        }
        if (event.type == 2) {
            for (int i = 0; i < Sailing.getInstance().noticesOld.size(); i++) {
                if (Sailing.getInstance().noticesOld.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesOld.get(i);
                }
            }
        }
        if (notice != null) {
            // notice.type selects the action. 1 opens notice.url externally. 2 to 4 open a details
            // sheet when idObject is set and non-zero, otherwise the list sheet. 5 opens the shop.
            // 6 and 7 move the camera. 8 opens a regatta, or moves the camera if the regatta is
            // unknown.
            switch (notice.type) {
                case 1:
                    if (getActivity() != null) {
                        Uri uri = Uri.parse(notice.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    // A null or zero idObject means there is no specific object, so the list sheet
                    // opens instead of the details sheet.
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "poiDetails");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PoiDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "poi");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PoiFragment");
                        }
                    }
                    break;
                case 3:
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "eventDetails");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "EventsDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "event");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "EventsFragment");
                        }
                    }
                    break;
                case 4:
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "promoDetails");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PromoDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "promo");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PromosFragment");
                        }
                    }
                    break;
                case 5:
                    if (getActivity() != null) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "shop");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "ShopFragment");
                        }
                    }
                    break;
                case 6:
                    if (notice.location != null) {
                        // Location-follow mode is turned off first so that the next location
                        // update does not pull the camera back from the notice.
                        fixToLocationDisable();
                        animateCameraToLocation(notice.location.getX(), notice.location.getY());
                    }
                    break;
                case 7:
                    if (notice.location != null) {
                        fixToLocationDisable();
                        animateCameraToLocation(notice.location.getX(), notice.location.getY());
                    }
                    break;
                case 8:
                    // When no regatta with this id exists, the notice's location is used instead,
                    // if it has one.
                    Regatta regatta = Sailing.getInstance().getRegattaById(notice.idObject);
                    if (regatta != null) {
                        if (getActivity() != null) {
                            RegattasFragment regattasFragment = new RegattasFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", regatta.id);
                            bundle.putString("name", regatta.name);
                            bundle.putString("desc", regatta.description);
                            bundle.putBoolean("fromPin", true);
                            RegattaBottomSheetDialogFragment bottomSheet = new RegattaBottomSheetDialogFragment(bundle);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "RegattasFragment");
                        }
                    } else {
                        if (notice.location != null) {
                            fixToLocationDisable();
                            animateCameraToLocation(notice.location.getX(), notice.location.getY());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onShowNoticesCountEvent(ShowNoticesCountEvent event) {
        showUnreadCount();
    }

    @Subscribe
    public void onChangeMapStyleEvent(ChangeMapStyleEvent event) {
        changeMapStyle();
    }

    @Subscribe
    public void onLoadingEvent(LoadingEvent event) {
        if (event.finish) {
            hideLoadingDataMessage();
            loadingData = false;
        }
    }

    /**
     * Shows the main map and stores the trace target before drawing. setRoute and the loaders that
     * follow read Sailing.traceLocation. Event, then poi, then offer take priority. If none is
     * set, the previous traceLocation is kept.
     */
    @Subscribe
    public void onTraceEvent(TraceEvent event) {
        setMainMapVisible(true);
        if (event.event != null) {
            // Location geometry is stored as x = longitude and y = latitude, so the two are
            // swapped when building the Location.
            Location loc = new Location("");
            loc.setLatitude(event.event.location.getY());
            loc.setLongitude(event.event.location.getX());
            Sailing.getInstance().traceLocation = loc;
        } else if (event.poi != null) {
            Location loc = new Location("");
            loc.setLatitude(event.poi.location.getY());
            loc.setLongitude(event.poi.location.getX());
            Sailing.getInstance().traceLocation = loc;
        } else if (event.offer != null) {
            Location loc = new Location("");
            loc.setLatitude(event.offer.location.getY());
            loc.setLongitude(event.offer.location.getX());
            Sailing.getInstance().traceLocation = loc;
        }
        setRoute();
        loadTraceDataToMap();
        loadPlacesToMap();
    }

    @Subscribe
    public void onMyPortCallback(MyPortCallback event) {
        homeAction(event.action);
    }

    /**
     * Focuses the camera on the first non-null object at zoom 16. If none is set, only
     * location-follow mode is turned off.
     */
    @Subscribe
    public void onOnMapEvent(OnMapEvent event) {
        fixToLocationDisable();
        Double zoom = 16.0;
        if (event.event != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.event.location.getX(), event.event.location.getY(), zoom);
        } else if (event.poi != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.poi.location.getX(), event.poi.location.getY(), zoom);
        } else if (event.user != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.user.location.getX(), event.user.location.getY(), zoom);
        } else if (event.offer != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.offer.location.getX(), event.offer.location.getY(), zoom);
        } else if (event.promo != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.promo.location.getX(), event.promo.location.getY(), zoom);
        }
    }

    @Subscribe
    public void onMainMapVisibleEvent(MainMapVisibleEvent event) {
        setMainMapVisible(event.show);
    }

    /**
     * Filter buttons are refreshed on every event. Only the layer named by event.type is reloaded,
     * and an unknown type reloads nothing.
     */
    @Subscribe
    public void onFiltersOnMapEvent(FiltersOnMapEvent event) {
        setFiltersButtons();
        switch (event.type) {
            case "poi":
                loadPoiToMap();
                break;
            case "events":
                loadEventsToMap();
                break;
            case "users":
                loadUsersToMap();
                break;
        }
    }

    /**
     * permissionCheckCount is reset on each resume. When the fragment returns with a known first
     * location and a water object, the automatic "comeback" camera move is suppressed.
     * Notification 0 is cleared because the user is now on the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        permissionCheckCount = 0;
        if (firstLocation && Sailing.getInstance().waterObject != null) {
            comebackCounter = 0;
            comebackLocation = false;
        }
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
        if (locationListener != null) {
            startLocationUpdates();
        }
        // The pro check runs once, 10 seconds after resume. onPause cancels it, so leaving before
        // then skips it.
        handlerProCheck.postDelayed(runnableProCheck, 10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Location updates keep running in the background while a race is active or Sailing.isActive
     * is set. Otherwise they stop here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (Sailing.getInstance().activeRace == null && !Sailing.getInstance().isActive) {
            stopLocationUpdates();
        }
        handlerProCheck.removeCallbacks(runnableProCheck);
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * The bus is unregistered and shared session state is reset, so a new map fragment starts with
     * no race, location, pro or weather state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopLocationUpdates();
        Sailing.getInstance().availableRace = null;
        Sailing.getInstance().currentLocation = null;
        Sailing.getInstance().isOrto = false;
        Sailing.getInstance().isPro = false;
        Weather.getInstance().clearWeather();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * The pro dialog is shown at most once per day: when no date has been stored yet, or when the
     * stored proSeenDate is not today. It is skipped while another modal is visible, before the
     * purchase check has produced a result, and for users who are already pro.
     */
    public void proCheck() {
        if (!isModalVisible && Sailing.getInstance().purchasesCheck != null && !Sailing.getInstance().isPro) {
            String proSeenDate = sharedPreferences.getString("proSeenDate", null);
            if (proSeenDate == null) {
                showProDialog();
            } else {
                if (!Pop.isToday(proSeenDate)) {
                    showProDialog();
                }
            }
        }
    }

    /**
     * The map layer is loaded before the races are processed. Processing only changes button state
     * and does not depend on the layer.
     */
    public void loadRegattas() {
        loadRegattasToMap();
        processRegattas();
    }

    /**
     * Does nothing while a race is already available. An active race takes priority. Otherwise the
     * races are scanned against the current location. Every match overwrites availableRace, so the
     * last race for which canRace is true wins, and enableRace may run more than once.
     */
    public void processRegattas() {
        if (Sailing.getInstance().availableRace == null) {
            if (Sailing.getInstance().activeRace != null) {
                Sailing.getInstance().availableRace = Sailing.getInstance().activeRace;
                enableRace();
            } else {
                // Buttons are hidden first. If there is no location or no race matches, they stay
                // hidden.
                disableRace();
                Location location = Sailing.getInstance().currentLocation;
                if (location != null) {
                    for (RegattaRace race : Sailing.getInstance().regattasRaces) {
                        if (race.canRace(location)) {
                            Sailing.getInstance().availableRace = race;
                            enableRace();
                        }
                    }
                }
            }
        }
    }

    public void enableRace() {
        regattaActionButton.setVisibility(View.VISIBLE);
        racingBackActionButton.setVisibility(View.VISIBLE);
        regattaBounce(true);
    }

    public void disableRace() {
        regattaBounce(false);
        regattaActionButton.setVisibility(View.GONE);
        racingBackActionButton.setVisibility(View.GONE);
    }

    /**
     * Only one button animates at a time. With an active race, the back-to-race button pulses.
     * With only an available race, the regatta button bounces. Nothing animates when no race is
     * available.
     */
    public void regattaBounce(boolean on) {
        if (on) {
            if (Sailing.getInstance().availableRace != null) {
                if (Sailing.getInstance().activeRace != null) {
                    regattaActionButton.clearAnimation();
                    regattaAnimation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
                    racingBackActionButton.startAnimation(regattaAnimation2);
                } else {
                    racingBackActionButton.clearAnimation();
                    regattaAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_2);
                    regattaActionButton.startAnimation(regattaAnimation);
                }
            }
        } else {
            regattaActionButton.clearAnimation();
            racingBackActionButton.clearAnimation();
        }
    }

    public void loadRegattasToMap() {
        if (getActivity() != null) {
            // getStyle is null until the style has finished loading, so this retries every second
            // until it is ready. A null mapboxMap skips the retry and goes straight to the async
            // load.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                // Style not loaded yet, retry in a second
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // TimerTask runs on a background thread, but map and style calls must
                            // run on the UI thread.
                            getActivity().runOnUiThread(() -> loadRegattasToMap());
                        }
                    }
                }, 1000);
            } else {
                // An empty race list starts no task, so any existing layer is not refreshed.
                if (Sailing.getInstance().regattasRaces.size() > 0) {
                    new RegattasRacesAsync(mapboxMap, true).execute(Sailing.getInstance().regattasRaces);
                }
            }
        }
    }

    /**
     * A passed regatta fills the bundle from its own fields. Otherwise availableRace is used and
     * also stored in raceToFragment. If neither is present, the bundle stays empty and no sheet
     * opens.
     */
    public void openRegatta(boolean pin, Regatta regatta) {
        if (getActivity() != null) {
            menuOn = false;
            RegattasFragment regattasFragment = new RegattasFragment();
            Bundle bundle = new Bundle();
            if (regatta != null) {
                bundle.putInt("id", regatta.id);
                bundle.putString("name", regatta.name);
                bundle.putString("desc", regatta.description);
                bundle.putBoolean("fromPin", pin);
            } else {
                if (Sailing.getInstance().availableRace != null) {
                    raceToFragment = Sailing.getInstance().availableRace;
                    bundle.putInt("id", raceToFragment.id);
                    bundle.putString("name", raceToFragment.info.name);
                    bundle.putString("desc", raceToFragment.info.description);
                    bundle.putBoolean("open", raceToFragment.open);
                    bundle.putBoolean("finished", raceToFragment.finished);
                    bundle.putBoolean("fromPin", pin);
                }
            }
            if (!bundle.isEmpty()) {
                if (getActivity() != null) {
                    RegattaBottomSheetDialogFragment bottomSheet = new RegattaBottomSheetDialogFragment(bundle);
                    bottomSheet.show(getActivity().getSupportFragmentManager(), "RegattasFragment");
                }
            }
        }
    }

    public void regattaOnMapDidSelect(Feature feature) {
        String na = "";
        String date = "";
        // getStringProperty must return non-null for both "name" and "date", otherwise equals
        // throws. An empty string leaves the default "".
        if (!feature.getStringProperty("name").equals("")) {
            na = feature.getStringProperty("name");
        }
        if (!feature.getStringProperty("date").equals("")) {
            date = feature.getStringProperty("date");
        }
        if (getActivity() != null) {
            ConfirmBottomSheetDialogFragment bottomSheet = new ConfirmBottomSheetDialogFragment(na, 0, date, feature, 15);
            bottomSheet.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        }
    }

    public void onRegattasTapCallback(RegattasTapCallback event) {
        if (getActivity() != null) {
            Regatta regatta = new Regatta();
            // The feature's "id" property must be a numeric string. A missing or non-numeric value
            // throws.
            regatta.id = Integer.valueOf(event.u.getStringProperty("id"));
            regatta.name = event.u.getStringProperty("name");
            regatta.description = event.u.getStringProperty("desc");
            // Pending fragment transactions are flushed so that an already-shown sheet is in place
            // before another is opened.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            openRegatta(true, regatta);
        }
    }

    @Subscribe
    public void onRegattaJoinEvent(RegattaJoinEvent event) {
        // Background location permission exists only from Android 10 (Q) onward. Older versions
        // grant it along with foreground location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !checkPermissionsBackgroundLocation()) {
            showLocationPermissionDialog();
        }
    }

    public void animateMenu(String name) {}

    public void areaDetails(int id, int type, Date date) {}

    public void closeMenu() {}

    public void hideLoadingDataMessage() {}

    public void loadMoreWOToMap(Location location) {}

    @Subscribe
    public void onBoatTypeEvent(BoatTypeEvent event) {}

    @Subscribe
    public void onMapMenuEvent(MapMenu menu) {}

    @Subscribe
    public void onMessagesBadgeEvent(MessagesBadgeEvent event) {}

    public void openNotifications() {}

    public void safety() {}

    public void setMainMapVisible(boolean show) {}

    public void toggleLoader(boolean show) {}

    public void toggleMenu() {}

    /**
     * Builds the danger-area geometry off the UI thread and then adds it to the map style. In the
     * result map, key 0 is the red fill and is used only when show is false and the entered area
     * has type 2. Key 1 is the patterned outline of the entered area.
     */
    static class DangerAreaEnterAsync extends AsyncTask<ArrayList<Event>, Void, Map<Integer, FeatureCollection>> {
        MapboxMap mc;
        Map<Integer, FeatureCollection> data = new HashMap<>();
        boolean show;

        DangerAreaEnterAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(ArrayList<Event>... params) {
            List<Feature> list0 = new ArrayList<>();
            List<Feature> list1 = new ArrayList<>();
            // Key 0 is produced only when show is false, an area id is set and the area type is 2.
            if (!show) {
                if (Sailing.getInstance().enteredDangerAreaId != null) {
                    if (Sailing.getInstance().enteredDangerAreaType == 2) {
                        list0.add(Feature.fromGeometry(Sailing.getInstance().enteredDangerArea));
                    }
                }
            }
            if (list0.size() > 0) {
                data.put(0, FeatureCollection.fromFeatures(list0));
            }
            // Key 1 does not depend on show. It is present whenever an entered area exists.
            if (Sailing.getInstance().enteredDangerArea != null) {
                list1.add(Feature.fromGeometry(Sailing.getInstance().enteredDangerArea));
            }
            if (list1.size() > 0) {
                data.put(1, FeatureCollection.fromFeatures(list1));
            }
            return data;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> d) {
            // An empty result clears both danger layers. Otherwise each layer is cleared first and
            // then re-added, so it always reflects the current area.
            if (d.size() > 0) {
                Bitmap pat = fillPatternImage;
                // The fill pattern image is registered only once per style. Adding an image again
                // under the same name is avoided.
                if (mc.getStyle().getImage("pattern") == null) {
                    mc.getStyle().addImage("pattern", pat);
                }
                // The clear is sent through the bus and is handled elsewhere. The source check
                // below then skips re-adding if the old source is still present when it runs.
                EventBus.getDefault().post(new ClearMapEvent("enterDangerAreaFilled"));
                if (!show) {
                    if (Sailing.getInstance().enteredDangerAreaId != null) {
                        if (Sailing.getInstance().enteredDangerAreaType == 2) {
                            // Layer and source share the name "dangerAreaFilled". A source id that
                            // still exists blocks a second addSource with the same id.
                            if (mc.getStyle().getSource("dangerAreaFilled") == null) {
                                if (d.containsKey(0)) {

                                    GeoJsonSource source1 = new GeoJsonSource("dangerAreaFilled", d.get(0));
                                    mc.getStyle().addSource(source1);

                                    FillLayer layer1 = new FillLayer("dangerAreaFilled", "dangerAreaFilled");
                                    layer1.setProperties(
                                            PropertyFactory.fillColor(Color.rgb(255, 0, 0)),
                                            PropertyFactory.fillOpacity(0.4f)
                                    );

                                    // The layer is placed under "areas-0" when that layer exists
                                    // so the area outlines stay visible on top. Otherwise it goes
                                    // on top of the stack.
                                    if (mc.getStyle().getLayer("areas-0") != null) {
                                        mc.getStyle().addLayerBelow(layer1, "areas-0");
                                    } else {
                                        mc.getStyle().addLayer(layer1);
                                    }
                                }
                            }
                        }
                    }
                }
                EventBus.getDefault().post(new ClearMapEvent("dangerArea"));
                if (mc.getStyle().getSource("dangerArea") == null) {
                    if (d.containsKey(1)) {

                        GeoJsonSource geoJsonSource = new GeoJsonSource("dangerArea", d.get(1));
                        mc.getStyle().addSource(geoJsonSource);

                        FillLayer fillLayer = new FillLayer("dangerArea", "dangerArea");
                        // The pattern name must match the image registered above.
                        fillLayer.setProperties(
                                PropertyFactory.fillPattern("pattern"),
                                PropertyFactory.fillOpacity(0.4f)
                        );

                        if (mc.getStyle().getLayer("areas-0") != null) {
                            mc.getStyle().addLayerBelow(fillLayer, "areas-0");
                        } else {
                            mc.getStyle().addLayer(fillLayer);
                        }
                    }
                }
            } else {
                EventBus.getDefault().post(new ClearMapEvent("enterDangerAreaFilled"));
                EventBus.getDefault().post(new ClearMapEvent("enterDangerArea"));
            }
        }
    }
}
