/*
 * Provides a screen for writing a new short text report at one map position, or for editing or
 * deleting an existing report, above a small map that marks that position. The position, zoom,
 * report id, edit flag and existing text come from a Bundle, through the constructor or the
 * fragment arguments. In edit mode the text is prefilled and the delete menu item is kept. The add
 * button posts to the server through RestClient, and a UserReportDeleteCallback received over
 * EventBus posts the delete. After any of the three requests succeeds, the shared
 * Sailing.userReports list is replaced with the server's list, LoadToMapEvent is posted and the
 * parent bottom sheet is dismissed. The MapView is driven through the fragment lifecycle, and the
 * marker is added only once the map style exists.
 */
package mobi.vallefen.sail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.UserReportDeleteCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.KeyboardUtils;
import mobi.vallefen.helpers.MyNestedScrollView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UserReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;

/**
 * Expects to be hosted as a child of MapAddBottomSheetDialogFragment, since getParentFragment() is
 * cast to that type for back navigation and for dismissal after a successful request.
 */
public class ReportFragment extends Fragment {
    public static final String TAG = "ReportFragment";
    public View rootView;
    public MapView mapView;
    /**
     * Theme wrapper around the activity with AppTheme; the cloned inflater below uses it so the
     * inflated layout takes that theme.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    MyNestedScrollView addInfoMyNestedScrollView;
    ConstraintLayout loaderConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    EditText infoDescEditText;
    TextView limitTextView;
    Button addButton;
    CoordinatorLayout rootCoordinatorLayout;
    LinearLayout rootLinearLayout;
    CardView mapCardView;
    public MapboxMap mapboxMap;
    /**
     * Set from the MapView's height when the map becomes ready in initMap.
     */
    int mapViewHeight;

    public SharedPreferences sharedPreferences;
    boolean viewFixed = false;
    /**
     * Defaults to position 0,0 and zoom 14 when no Bundle value replaces them.
     */
    Double latitude = 0.0, longitude = 0.0, zoom = 14.0;
    boolean edit = false;
    /**
     * Server id of the report to edit or delete; Bundle.getInt returns 0 when the "id" key is
     * absent.
     */
    int id = 0;
    /**
     * Existing report text, used to prefill the field in edit mode; it stays empty when the Bundle
     * has no "description".
     */
    String report = "";
    MenuItem deleteMenuItem;
    /**
     * Used only to build the "count/limit" counter text, for example "0/200".
     */
    int limit = 200;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment.
     */
    public ReportFragment() {
    }

    /**
     * Reads the same keys as onCreate. Missing doubles come back as 0.0, so a Bundle without "lat"
     * and "long" leaves the position at 0,0.
     */
    public ReportFragment(Bundle bundle) {
        if (bundle != null) {
            this.latitude = bundle.getDouble("lat");
            this.longitude = bundle.getDouble("long");
            // Zoom is replaced only by a positive value, so a missing "zoom" (read as 0.0) keeps
            // the default of 14.
            if (bundle.getDouble("zoom") > 0) {
                this.zoom = bundle.getDouble("zoom");
            }
            this.id = bundle.getInt("id");
            this.edit = bundle.getBoolean("edit");
            if (bundle.getString("description") != null) {
                this.report = bundle.getString("description");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Mapbox is initialised here, before onCreateView inflates the MapView.
            Mapbox.getInstance(getActivity(), "");
        }

        // These arguments are applied after any constructor Bundle, so the same keys here override
        // those values.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.latitude = bundle.getDouble("lat");
            this.longitude = bundle.getDouble("long");
            if (bundle.getDouble("zoom") > 0) {
                this.zoom = bundle.getDouble("zoom");
            }
            this.id = bundle.getInt("id");
            this.edit = bundle.getBoolean("edit");
            if (bundle.getString("description") != null) {
                this.report = bundle.getString("description");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_report, container, false);
        MaterialToolbar toolbar = rootView.findViewById(R.id.materialToolbar);
        // Back arrow hands navigation to the parent bottom sheet; if there is no parent fragment,
        // the tap does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapAddBottomSheetDialogFragment mapAddBottomSheetFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                if (mapAddBottomSheetFragment != null) {
                    mapAddBottomSheetFragment.navigateBack();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Delete is handled only in edit mode; in add mode the item is removed from the
                // menu further down.
                if (edit) {
                    int id = item.getItemId();
                    if (id == R.id.menu_delete) {
                        if (getActivity() != null) {
                            // The local id above holds the menu item id and shadows the field, so
                            // ReportFragment.this.id is used to pass the report's server id to the
                            // confirm dialog.
                            AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.report_delete), ReportFragment.this.id, "", 7);
                        }
                    }
                }
                // Returns false for every item, so the click is never reported as consumed.
                return false;
            }
        });

        mapView = this.rootView.findViewById(R.id.historyMapView);
        // MapView needs onCreate with the saved state before the later lifecycle calls are
        // forwarded to it.
        mapView.onCreate(savedInstanceState);
        rootLinearLayout = this.rootView.findViewById(R.id.rootLinearLayout);
        mapCardView = this.rootView.findViewById(R.id.mapCardView);
        addInfoMyNestedScrollView = this.rootView.findViewById(R.id.addInfoMyNestedScrollView);
        loaderConstraintLayout = this.rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = this.rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = this.rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = this.rootView.findViewById(R.id.errorRefreshButton);
        rootCoordinatorLayout = this.rootView.findViewById(R.id.rootConstraintLayout);
        infoDescEditText = this.rootView.findViewById(R.id.infoDescEditText);
        limitTextView = this.rootView.findViewById(R.id.limitTextView);
        addButton = this.rootView.findViewById(R.id.addButton);

        // Initial counter text; in edit mode it counts the prefilled text, for example "Low tide"
        // gives "8/200".
        String limitString = "0/" + limit;
        if (edit) {
            infoDescEditText.setText(report);
            limitString = report.length() + "/" + limit;
        }
        limitTextView.setText(limitString);

        // Registered after setText above, so the prefilled text does not trigger this watcher.
        infoDescEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw length, spaces included; for example "  ab" shows "4/200".
                String limitString = s.length() + "/" + limit;
                limitTextView.setText(limitString);

                if (getActivity() != null) {
                    // The first typed character switches the button to the accent style with white
                    // text; clearing the field switches it back to the bordered style.
                    if (s.length() > 0) {
                        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_accent));
                        addButton.setTextColor(getActivity().getColor(R.color.white));
                    } else {
                        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_alt_border));
                        addButton.setTextColor(getActivity().getColor(R.color.textAlt));
                    }
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoDescEditText != null) {
                    // Whitespace-only text counts as empty and shows the hint alert instead of
                    // sending a request.
                    if (!infoDescEditText.getText().toString().trim().equals("")) {
                        if (getActivity() != null) {
                            // Hides the soft keyboard before the request starts, so the loader is
                            // not covered by the keyboard.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(infoDescEditText.getWindowToken(), 0);
                            }
                        }

                        // The edit flag picks the endpoint: add_report for a new report,
                        // edit_report for an existing one.
                        if (!edit) {
                            addMarker();
                        } else {
                            updateMarker();
                        }
                    } else {
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.report_desc_hint), 1);
                        }
                    }
                }
            }
        });

        // In edit mode the field is already filled, but the watcher never fired, so the button
        // gets its active style here.
        if (!edit) {
            toolbar.getMenu().removeItem(R.id.menu_delete);
        } else {
            addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_accent));
            addButton.setTextColor(getActivity().getColor(R.color.white));
        }

        initMap();
        // Hides the map card once the MapView's top edge on screen reaches y ≤ 90 px. For example,
        // a top of 85 gives INVISIBLE and 120 gives VISIBLE. INVISIBLE keeps the card's space in
        // the layout.
        addInfoMyNestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] locationArray = new int[2];
                mapView.getLocationOnScreen(locationArray);
                if (locationArray[1] <= 90) {
                    mapCardView.setVisibility(View.INVISIBLE);
                } else {
                    mapCardView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The same params object is captured by the keyboard listener below, which resizes it
        // again. The height is the window height minus 50 dp.
        final CoordinatorLayout.LayoutParams linearLayoutLayoutParams = (CoordinatorLayout.LayoutParams) rootLinearLayout.getLayoutParams();
        int currentHeight = Pop.getWindowHeight(getContext()) - Pop.dpToPx(50, getResources().getDisplayMetrics());
        if (linearLayoutLayoutParams != null) {
            linearLayoutLayoutParams.height = currentHeight;
        }
        rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);

        // Loader covers the window below an 80 dp top margin.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        currentHeight = Pop.getWindowHeight(getContext()) - Pop.dpToPx(80, getResources().getDisplayMetrics());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = currentHeight;
            loaderLayoutParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // Consumes taps so views under the loader cannot be clicked while a request is running.
        loaderConstraintLayout.setOnClickListener(view -> {
            // do nothing
        });

        // Replaces the button's layout params with bottom-centre gravity, wrap-content width and a
        // fixed 50 dp height.
        CoordinatorLayout.LayoutParams addButtonLayoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        addButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addButtonLayoutParams.height = Pop.dpToPx(50, getResources().getDisplayMetrics());
        addButton.setLayoutParams(addButtonLayoutParams);

        // Error panel fills the window below a 60 dp top margin.
        CoordinatorLayout.LayoutParams errorLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (errorLayoutParams != null) {
            errorLayoutParams.height = Pop.getWindowHeight(getContext()) - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorLayoutParams);

        // Resizes the root layout as the keyboard appears and disappears.
        KeyboardUtils.setKeyboardVisibilityListener(getActivity(), new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    Rect r = new Rect();
                    rootLinearLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootLinearLayout.getRootView().getHeight();
                    if (linearLayoutLayoutParams != null) {
                        // Height becomes root view height minus the bottom of the visible frame;
                        // for example, 2000 − 1200 gives 800 px.
                        linearLayoutLayoutParams.height = screenHeight - r.bottom;
                    }
                    rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);
                } else {
                    if (getContext() != null) {
                        // On hide, this restores the same window-height-minus-50 dp value set at
                        // creation.
                        int currentHeight = Pop.getWindowHeight(getContext()) - Pop.dpToPx(50, getResources().getDisplayMetrics());
                        if (linearLayoutLayoutParams != null) {
                            linearLayoutLayoutParams.height = currentHeight;
                        }
                        rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);
                    }

                    // Shows the map card again, since the scroll listener may have hidden it while
                    // the keyboard was open.
                    mapCardView.setVisibility(View.VISIBLE);
                }
            }
        });

        return this.rootView;
    }

    /**
     * Sends the report text with the fragment's position: latitude goes as "x" and longitude as
     * "y". onStart shows the loader and each outcome hides it.
     */
    public void addMarker() {
        RequestParams params = new RequestParams();
        params.put("x", latitude);
        params.put("y", longitude);
        params.put("report", infoDescEditText.getText().toString().trim());
        RestClient.post("add_report", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                // A success callback with a status other than 200 only hides the loader.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result"))
                        {
                            if (getActivity() != null) {
                                // The shared list is cleared before parsing, so a successful
                                // response without reports leaves it empty.
                                Sailing.getInstance().userReports.clear();

                                Gson gson = new Gson();

                                // getString on an array field returns its JSON text, so an empty
                                // array compares equal to "[]" and is skipped, as is a JSON null.
                                if (response.has("reports") && !response.getString("reports").equals("null") && !response.getString("reports").equals("[]")) {
                                    JSONArray reportsArray = response.getJSONArray("reports");
                                    for (int i=0; i<reportsArray.length(); i++) {
                                        UserReport userReport = gson.fromJson(String.valueOf(reportsArray.getJSONObject(i)), UserReport.class);
                                        if (userReport.latitude != null && userReport.longitude != null) {
                                            // JTS Coordinate takes x then y, so longitude comes
                                            // first; a report missing either value keeps no
                                            // location.
                                            userReport.location = new GeometryFactory().createPoint(new Coordinate(userReport.longitude, userReport.latitude));
                                        }
                                        Sailing.getInstance().userReports.add(userReport);
                                    }
                                }
                                // Posted after the list is rebuilt, so subscribers read the new
                                // contents; then the parent sheet closes.
                                EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                MapAddBottomSheetDialogFragment mapAddBottomSheetFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                if (mapAddBottomSheetFragment != null) {
                                    mapAddBottomSheetFragment.dismiss();
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                toggleLoader(true);
            }
        });
    }

    /**
     * Sends only the report id and the trimmed text to edit_report; the position is not sent. The
     * response is handled exactly as in addMarker.
     */
    public void updateMarker() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("report", infoDescEditText.getText().toString().trim());
        RestClient.post("edit_report", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result"))
                        {
                            if (getActivity() != null) {
                                Sailing.getInstance().userReports.clear();

                                Gson gson = new Gson();
                                if (response.has("reports") && !response.getString("reports").equals("null") && !response.getString("reports").equals("[]")) {
                                    JSONArray reportsArray = response.getJSONArray("reports");
                                    for (int i=0; i<reportsArray.length(); i++) {
                                        UserReport userReport = gson.fromJson(String.valueOf(reportsArray.getJSONObject(i)), UserReport.class);
                                        if (userReport.latitude != null && userReport.longitude != null) {
                                            userReport.location = new GeometryFactory().createPoint(new Coordinate(userReport.longitude, userReport.latitude));
                                        }
                                        Sailing.getInstance().userReports.add(userReport);
                                    }
                                }
                                EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                MapAddBottomSheetDialogFragment mapAddBottomSheetFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                if (mapAddBottomSheetFragment != null) {
                                    mapAddBottomSheetFragment.dismiss();
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                toggleLoader(true);
            }
        });
    }

    /**
     * Sends only the report id to delete_report, with the same response handling as addMarker.
     */
    public void deleteMarker() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        RestClient.post("delete_report", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result"))
                        {
                            if (getActivity() != null) {
                                Sailing.getInstance().userReports.clear();

                                Gson gson = new Gson();
                                if (response.has("reports") && !response.getString("reports").equals("null") && !response.getString("reports").equals("[]")) {
                                    JSONArray reportsArray = response.getJSONArray("reports");
                                    for (int i=0; i<reportsArray.length(); i++) {
                                        UserReport userReport = gson.fromJson(String.valueOf(reportsArray.getJSONObject(i)), UserReport.class);
                                        if (userReport.latitude != null && userReport.longitude != null) {
                                            userReport.location = new GeometryFactory().createPoint(new Coordinate(userReport.longitude, userReport.latitude));
                                        }
                                        Sailing.getInstance().userReports.add(userReport);
                                    }
                                }
                                EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                MapAddBottomSheetDialogFragment mapAddBottomSheetFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                if (mapAddBottomSheetFragment != null) {
                                    mapAddBottomSheetFragment.dismiss();
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                toggleLoader(true);
            }
        });
    }

    /**
     * setStyle loads asynchronously, so the style may still be null when loadMarkerToMap runs at
     * the end of this callback. The camera animates to the stored position and zoom.
     */
    public void initMap() {
        mapView.getMapAsync(mapboxMap -> {
            this.mapboxMap = mapboxMap;
            this.mapboxMap.setStyle(new Style.Builder().fromUri("https://tiles.sailmaps.example/styles/osm-bright/style.json"));
            // Turns off the map logo and the attribution control.
            this.mapboxMap.getUiSettings().setLogoEnabled(false);
            this.mapboxMap.getUiSettings().setAttributionEnabled(false);

            mapViewHeight = mapView.getHeight();

            this.mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));

            loadMarkerToMap();
        });
    }

    /**
     * Polls for the style. Each pass with no style starts a new Timer that fires after 250 ms on a
     * background thread and re-enters on the UI thread. Polling stops once the style exists or the
     * fragment has no activity.
     */
    public void loadMarkerToMap() {
        if (getActivity() != null) {
            if (mapboxMap.getStyle() == null) {
                // style not loaded yet, try again shortly
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadMarkerToMap();
                            });
                        }
                    }
                }, 250);
            } else {

                // GeoJSON point built with longitude first; the layer below refers to this source
                // by its id "markerLocation".
                GeoJsonSource geoJsonSource = new GeoJsonSource("markerLocation",
                        Point.fromLngLat(longitude, latitude).toJson());
                mapboxMap.getStyle().addSource(geoJsonSource);

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_report_map);
                // Bitmap registered under the name that iconImage uses below.
                mapboxMap.getStyle().addImage("markerLocation", bitmap);
                SymbolLayer symbolLayerLocationPoint = new SymbolLayer("markerLocation", "markerLocation");
                // iconAllowOverlap(true) keeps the marker drawn even when it collides with other
                // symbols.
                symbolLayerLocationPoint.setProperties(iconImage("markerLocation"), iconAllowOverlap(true));
                mapboxMap.getStyle().addLayer(symbolLayerLocationPoint);
            }
        }
    }

    /**
     * Switches between the form and the loader; only one of them is visible at a time.
     */
    public void toggleLoader(boolean show) {
        if (show) {
            addInfoMyNestedScrollView.setVisibility(View.GONE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            addInfoMyNestedScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses between two header strings held as static fields on MainActivity, using the
     * internetConnection flag. It also hides the form when error is true and shows it otherwise.
     */
    public void setErrorView(boolean error, boolean internetConnection) {
        if (error) {
            if (internetConnection) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            addInfoMyNestedScrollView.setVisibility(View.GONE);
        } else {
            addInfoMyNestedScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each fragment lifecycle call is forwarded to the MapView, as the MapView needs.
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids a second registration, which EventBus rejects, when the fragment starts
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Hides the soft keyboard when the screen stops, if the text field exists.
     */
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && infoDescEditText != null) {
                imm.hideSoftInputFromWindow(infoDescEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is destroyed with the fragment's view, since the MapView belongs to that view.
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        // Registration lasts from the first onStart to this point, so events are also received
        // while the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView add its own state to the saved Bundle that onCreateView later passes
        // back to it.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Any UserReportDeleteCallback received while registered deletes the report with this
     * fragment's id; the event's contents are not read.
     */
    @Subscribe
    public void onUserReportDeleteCallback(UserReportDeleteCallback callback) {
        deleteMarker();
    }
}
