package mobi.vallefen.sail;

import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMPoi;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

// This file shows one part of the MapFragment class: the favourite toggles, the
// filter button visibility, map layer clearing and the home, trace and tap actions.
// Members used here but declared in other parts of the class:
//   public void loadTraceDataToMap()
//   public void setRoute()
//   public void loadPlacesToMap()
//   public void loadEventsToMap()
//   public void loadPoiToMap()
//   public void loadUsersToMap()
//   public void toggleLoader(boolean z)
public class MapFragment extends Fragment {

    //info
    public static SharedPreferences sharedPreferences;

    //map stuff
    public MapboxMap mapboxMap;

    public static Map<Integer,Bitmap> boatsMarkerBitmap = new HashMap<>();

    public static ArrayList<Integer> dangerAreasIds = new ArrayList<>();
    public static ArrayList<Integer> signsIds = new ArrayList<>();
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();

    //fab menu
    public ImageButton filterPoiActionButton;
    public ImageButton filterEventsActionButton;
    public ImageButton filterUsersActionButton;

    public RelativeLayout closeFilterUsersRelativeLayout;
    public RelativeLayout closeFilterEventsRelativeLayout;
    public RelativeLayout closeFilterPoiRelativeLayout;

    public ImageButton closeFilterPoiActionButton;
    public ImageButton closeFilterEventsActionButton;
    public ImageButton closeFilterUsersActionButton;

    //map animations
    public AnimatorSet premiumPoiAnimatorSet;

    /**
     * Sends the opposite of currentFav to the server: true sends fav=0 and false sends fav=1. The
     * stored event only changes after the server replies with result true.
     */
    public void favEvent(RMEvent event, boolean currentFav) {
        if(getActivity() != null) {
            final int id = event.realmGet$id();
            final int fav = currentFav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(fav));

            // toggleLoader(true) in onStart is matched by toggleLoader(false) on both success and
            // failure, so the loader does not stay on.
            RestClient.post("favourite_event", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only HTTP 200 updates anything. Any other success code skips straight to
                    // hiding the loader.
                    if(statusCode == 200){
                        try {
                            final Boolean result = response.getBoolean("result");
                            if(result){
                                final Realm realm = Realm.getDefaultInstance();

                                // Looks the event up by id in the default Realm and changes only
                                // the first match. If nothing matches, nothing is written and the
                                // map is not redrawn.
                                final RealmResults< RMEvent > eventsResult = realm.where(RMEvent.class)
                                        .equalTo("id", id)
                                        .findAll();

                                if(eventsResult.size() > 0 && eventsResult.get(0) != null) {
                                    // Realm objects can only be changed inside a write
                                    // transaction, so the flag is set between begin and commit.
                                    realm.beginTransaction();
                                    eventsResult.get(0).realmSet$fav(fav > 0);
                                    realm.insertOrUpdate(eventsResult.get(0));
                                    realm.commitTransaction();

                                    // Redraws the events so the favourite styling matches the
                                    // stored flag.
                                    loadEventsToMap();
                                }
                            }
                            else {
                                // The activity is checked again because the reply can arrive after
                                // the fragment is detached, and the alert needs its fragment
                                // manager.
                                if(getActivity() != null) {
                                    AppMessage.displaySimpleAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getString(R.string.events_fav_error),
                                            1
                                    );
                                }
                            }
                        } catch (JSONException e) {
                            // A reply without a boolean "result" is reported with the same alert
                            // as a refused request.
                            e.printStackTrace();
                            if(getActivity() != null) {
                                AppMessage.displaySimpleAlert(
                                        getActivity().getSupportFragmentManager(),
                                        getString(R.string.events_fav_error),
                                        1
                                );
                            }
                        }
                    }
                    toggleLoader(false);
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    toggleLoader(false);
                    if(getActivity() != null) {
                        AppMessage.displaySimpleAlert(
                                getActivity().getSupportFragmentManager(),
                                getString(R.string.rest_error),
                                1
                        );
                    }
                }
            });
        }
    }

    @Subscribe
    public void onFavouriteCallback(FavouriteCallback favouriteCallback) {
        if(favouriteCallback.userFeature != null) {
            favUser(favouriteCallback.userFeature, favouriteCallback.userFav);
        }
    }

    /**
     * The fav argument is the user's current state, and the request sends the opposite, so true
     * sends 0. The id is read from the feature's "id" string property and must parse as an int, or
     * parseInt throws before any request is made.
     */
    public void favUser(Feature feature, boolean fav) {
        if(getActivity() != null) {
            final int id = Integer.parseInt(feature.getStringProperty("id"));
            final int favInt = fav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(favInt));

            // This request shows no loader when it starts and shows no alert on failure. Only a
            // successful result changes anything.
            RestClient.post("favourite_user", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    toggleLoader(false);
                    if(statusCode == 200){
                        try {
                            final boolean result = response.getBoolean("result");
                            if(result){

                                // Every cached user with the matching id gets the flipped state,
                                // not just the first one. After that, all user layers are redrawn.
                                if(Sailing.getInstance().users.size() > 0) {
                                    for(int x = 0; x < Sailing.getInstance().users.size(); x++) {
                                        if(Sailing.getInstance().users.get(x).id == id) {
                                            Sailing.getInstance().users.get(x).fav = !fav;
                                        }
                                    }
                                }

                                loadUsersToMap();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same flow as favEvent, but for points of interest. The fav sent is the inverse of
     * currentFav, and the Realm record changes only after the server confirms.
     */
    public void favPoi(RMPoi poi, boolean currentFav) {
        if(getActivity() != null) {
            final int id = poi.realmGet$id();
            final int fav = currentFav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(fav));

            RestClient.post("favourite_poi", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The loader is hidden both before and after the reply is handled, so a thrown
                    // exception while handling the reply still leaves it hidden.
                    toggleLoader(false);
                    if(statusCode == 200){
                        try {
                            final Boolean result = response.getBoolean("result");
                            if(result){
                                final Realm realm = Realm.getDefaultInstance();

                                final RealmResults<RMPoi> poiResult = realm.where(RMPoi.class)
                                        .equalTo("id", id)
                                        .findAll();

                                // Only the first POI with this id is updated. If it is missing,
                                // the map is not redrawn.
                                if(poiResult.size() > 0 && poiResult.get(0) != null) {
                                    realm.beginTransaction();
                                    poiResult.get(0).realmSet$fav(fav > 0);
                                    realm.insertOrUpdate(poiResult.get(0));
                                    realm.commitTransaction();

                                    loadPoiToMap();
                                }
                            }
                            else {
                                if(getActivity() != null) {
                                    AppMessage.displaySimpleAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getString(R.string.poi_fav_error),
                                            1
                                    );
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(getActivity() != null) {
                                AppMessage.displaySimpleAlert(
                                        getActivity().getSupportFragmentManager(),
                                        getString(R.string.poi_fav_error),
                                        1
                                );
                            }
                        }
                    }
                    toggleLoader(false);
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    toggleLoader(false);
                    if(getActivity() != null) {
                        AppMessage.displaySimpleAlert(
                                getActivity().getSupportFragmentManager(),
                                getString(R.string.rest_error),
                                1
                        );
                    }
                }
            });
        }
    }

    /**
     * Makes the filter and close buttons match each layer group's showOnMap flag. A hidden events
     * or POI group also has its cached list emptied, so a later redraw shows nothing. The users
     * list is kept even when users are hidden.
     */
    public void setFiltersButtons() {
        if(EventsFilters.getInstance().showOnMap) {
            filterEventsActionButton.setVisibility(View.VISIBLE);
            closeFilterEventsActionButton.setVisibility(View.VISIBLE);
            closeFilterEventsRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            Sailing.getInstance().events.clear();
            filterEventsActionButton.setVisibility(View.GONE);
            closeFilterEventsActionButton.setVisibility(View.GONE);
            closeFilterEventsRelativeLayout.setVisibility(View.GONE);
        }

        if(PoiFilters.getInstance().showOnMap) {
            filterPoiActionButton.setVisibility(View.VISIBLE);
            closeFilterPoiActionButton.setVisibility(View.VISIBLE);
            closeFilterPoiRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            Sailing.getInstance().poi.clear();
            filterPoiActionButton.setVisibility(View.GONE);
            closeFilterPoiActionButton.setVisibility(View.GONE);
            closeFilterPoiRelativeLayout.setVisibility(View.GONE);
        }

        if(UsersFilters.getInstance().showOnMap) {
            filterUsersActionButton.setVisibility(View.VISIBLE);
            closeFilterUsersActionButton.setVisibility(View.VISIBLE);
            closeFilterUsersRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            filterUsersActionButton.setVisibility(View.GONE);
            closeFilterUsersActionButton.setVisibility(View.GONE);
            closeFilterUsersRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every map layer and source that belongs to one group, named by the what key. Unknown
     * keys do nothing, and nothing happens until the map and its style exist. Each removal is
     * checked first, so calling this twice, or before the group was ever drawn, is harmless.
     */
    public void clearMap(String what) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {

            switch (what) {
                // In each group the layers are removed before the source they draw from, because
                // Mapbox refuses to remove a source that a layer still uses. Keep that order when
                // adding new layers here.
                case "events":
                    if(mapboxMap.getStyle().getLayer("events") != null) {
                        mapboxMap.getStyle().removeLayer("events");
                    }

                    if(mapboxMap.getStyle().getLayer("eventsFavs") != null) {
                        mapboxMap.getStyle().removeLayer("eventsFavs");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredEvents") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredEvents");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredEventsNumbers") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredEventsNumbers");
                    }

                    if(mapboxMap.getStyle().getSource("events") != null) {
                        mapboxMap.getStyle().removeSource("events");
                    }
                    break;
                case "users":
                    // User layers are named per boat marker, for example "users-3",
                    // "usersTraces-3" and "usersFavs-3" for key 3. Only keys now in
                    // boatsMarkerBitmap are cleared, so a layer added under a key that is not in
                    // the map stays on the map.
                    for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                        if(mapboxMap.getStyle().getLayer("users-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("users-" + Integer.toString(entry.getKey()));
                        }

                        if(mapboxMap.getStyle().getLayer("usersTraces-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("usersTraces-" + Integer.toString(entry.getKey()));
                        }

                        if(mapboxMap.getStyle().getLayer("usersFavs-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("usersFavs-" + Integer.toString(entry.getKey()));
                        }
                    }

                    // The three emergency pulse layers are fixed names rather than per-boat names,
                    // so they are removed once, outside the loop.
                    if(mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse1");
                    }

                    if(mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse2");
                    }

                    if(mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse3");
                    }

                    if(mapboxMap.getStyle().getSource("users") != null) {
                        mapboxMap.getStyle().removeSource("users");
                    }

                    if(mapboxMap.getStyle().getSource("usersTraces") != null) {
                        mapboxMap.getStyle().removeSource("usersTraces");
                    }
                    break;
                case "poi":
                    // Listeners are removed before end(), because end() fires their end callbacks
                    // at once. A listener that restarts or restyles the premium pulse would
                    // otherwise touch layers that are about to be removed.
                    if(premiumPoiAnimatorSet != null) {
                        premiumPoiAnimatorSet.removeAllListeners();
                        premiumPoiAnimatorSet.end();
                    }

                    // Per-category POI layers follow the pattern "poi-<id>" and "poiFavs-<id>".
                    // Only ids still held in poiCategoriesIds are found, so that list has to cover
                    // every category that was drawn.
                    for(int categoryId : poiCategoriesIds) {
                        if(mapboxMap.getStyle().getLayer("poi-" + Integer.toString(categoryId)) != null) {
                            mapboxMap.getStyle().removeLayer("poi-" + Integer.toString(categoryId));
                        }

                        if(mapboxMap.getStyle().getLayer("poiFavs-" + Integer.toString(categoryId)) != null) {
                            mapboxMap.getStyle().removeLayer("poiFavs-" + Integer.toString(categoryId));
                        }
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoi") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoi");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiNumbers") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiNumbers");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium1") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium1");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium2") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium2");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium3") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium3");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium1") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium1");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium2") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium2");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium3") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium3");
                    }

                    if(mapboxMap.getStyle().getSource("poi_source") != null) {
                        mapboxMap.getStyle().removeSource("poi_source");
                    }
                    break;
                case "waterObjects":
                    if(mapboxMap.getStyle().getLayer("waterObjects") != null) {
                        mapboxMap.getStyle().removeLayer("waterObjects");
                    }
                    if(mapboxMap.getStyle().getSource("waterObjects") != null) {
                        mapboxMap.getStyle().removeSource("waterObjects");
                    }

                    // Danger areas, signs and sign areas each have their own source per id, so
                    // each layer is removed just before the source with the same name.
                    for(int dangerAreaId : dangerAreasIds) {
                        if(mapboxMap.getStyle().getLayer("areas-" + Integer.toString(dangerAreaId)) != null) {
                            mapboxMap.getStyle().removeLayer("areas-" + Integer.toString(dangerAreaId));
                        }

                        if(mapboxMap.getStyle().getSource("areas-" + Integer.toString(dangerAreaId)) != null) {
                            mapboxMap.getStyle().removeSource("areas-" + Integer.toString(dangerAreaId));
                        }
                    }

                    for(int signId : signsIds) {
                        if(mapboxMap.getStyle().getLayer("sign-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("sign-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("sign-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("sign-" + Integer.toString(signId));
                        }
                    }

                    for(int signId : signsAreasIds) {
                        if(mapboxMap.getStyle().getLayer("signsAreas-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("signsAreas-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("signsAreas-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("signsAreas-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getLayer("signsAreasMarkers-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("signsAreasMarkers-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("signsAreasMarkers-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("signsAreasMarkers-" + Integer.toString(signId));
                        }
                    }
                break;
                case "enterDangerArea":
                    if(mapboxMap.getStyle().getLayer("dangerArea") != null) {
                        mapboxMap.getStyle().removeLayer("dangerArea");
                    }

                    if(mapboxMap.getStyle().getSource("dangerArea") != null) {
                        mapboxMap.getStyle().removeSource("dangerArea");
                    }
                    break;
                case "enterDangerAreaFilled":
                    if(mapboxMap.getStyle().getLayer("dangerAreaFilled") != null) {
                        mapboxMap.getStyle().removeLayer("dangerAreaFilled");
                    }

                    if(mapboxMap.getStyle().getSource("dangerAreaFilled") != null) {
                        mapboxMap.getStyle().removeSource("dangerAreaFilled");
                    }
                    break;
                // This key clears notes and reports together. The two keys below clear each of
                // them alone, and they use the same layer and source names.
                case "userDrivenData":
                    if(mapboxMap.getStyle().getLayer("user-notes") != null) {
                        mapboxMap.getStyle().removeLayer("user-notes");
                    }

                    if(mapboxMap.getStyle().getLayer("user-reports") != null) {
                        mapboxMap.getStyle().removeLayer("user-reports");
                    }

                    if(mapboxMap.getStyle().getSource("user-notes") != null) {
                        mapboxMap.getStyle().removeSource("user-notes");
                    }

                    if(mapboxMap.getStyle().getSource("user-reports") != null) {
                        mapboxMap.getStyle().removeSource("user-reports");
                    }
                    break;
                case "userDrivenDataAreas":
                    if(mapboxMap.getStyle().getLayer("user-danger-areas") != null) {
                        mapboxMap.getStyle().removeLayer("user-danger-areas");
                    }

                    if(mapboxMap.getStyle().getLayer("user-danger-areas-circles") != null) {
                        mapboxMap.getStyle().removeLayer("user-danger-areas-circles");
                    }

                    if(mapboxMap.getStyle().getSource("user-danger-areas") != null) {
                        mapboxMap.getStyle().removeSource("user-danger-areas");
                    }

                    if(mapboxMap.getStyle().getSource("user-danger-areas-circles") != null) {
                        mapboxMap.getStyle().removeSource("user-danger-areas-circles");
                    }
                    break;
                case "userDrivenDataNotes":
                    if(mapboxMap.getStyle().getLayer("user-notes") != null) {
                        mapboxMap.getStyle().removeLayer("user-notes");
                    }

                    if(mapboxMap.getStyle().getSource("user-notes") != null) {
                        mapboxMap.getStyle().removeSource("user-notes");
                    }
                    break;
                case "userDrivenDataReports":
                    if(mapboxMap.getStyle().getLayer("user-reports") != null) {
                        mapboxMap.getStyle().removeLayer("user-reports");
                    }

                    if(mapboxMap.getStyle().getSource("user-reports") != null) {
                        mapboxMap.getStyle().removeSource("user-reports");
                    }
                break;
            }
        }
    }

    /**
     * The action code is 0 to use home as the trace target and redraw, 1 to read home with no
     * effect, and 2 to forget the saved home. Any other value does nothing.
     */
    public void homeAction(int what) {
        switch(what) {
            case 0:
                if(Sailing.getInstance().homeLocation != null) {
                    // The trace target is set before setRoute and loadTraceDataToMap run, because
                    // they read it.
                    Sailing.getInstance().traceLocation = Sailing.getInstance().homeLocation;

                    setRoute();
                    loadTraceDataToMap();

                    loadPlacesToMap();
                }
            break;
            case 1:
                if(getActivity() != null) {
                    Location homeLocation = Sailing.getInstance().homeLocation;
                }
            break;
            case 2:
                // Forgets home only when both the in-memory location and both saved coordinates
                // exist. A partly saved home is left as it is.
                if(Sailing.getInstance().homeLocation != null &&
                        sharedPreferences.contains("homeLat") &&
                        sharedPreferences.contains("homeLon")
                ) {
                    // Both keys are removed from preferences so the home is not restored on the
                    // next start. Places are then redrawn without the home marker.
                    sharedPreferences.edit().remove("homeLat").apply();
                    sharedPreferences.edit().remove("homeLon").apply();

                    Sailing.getInstance().homeLocation = null;

                    loadPlacesToMap();
                }
            break;
        }
    }

    /**
     * The route sheet opens only when no fragment tagged "menu" is showing, so the two sheets
     * never stack.
     */
    public void traceAction() {
        if(getActivity() != null) {
            if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                new RouteBottomSheetDialogFragment().show(
                        getActivity().getSupportFragmentManager(),
                        "RouteBottomSheetDialogFragment"
                );
            }
        }
    }

    /**
     * Opens the tap sheet for the touched point. Any exception while creating or showing it is
     * dropped, so a tap during a state change does nothing instead of crashing.
     */
    public void tapMapAction(LatLng point) {
        try {
            MapTapBottomSheetDialogFragment mapTapBottomSheetDialogFragment = new MapTapBottomSheetDialogFragment(point);
            if (getActivity() != null) {
                mapTapBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "MapTapBottomSheetDialogFragment");
            }
        } catch (Exception ignored) {
        }
    }
}
