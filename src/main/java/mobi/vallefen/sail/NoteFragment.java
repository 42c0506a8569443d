/*
 * Lets the user write a short text note for one map position and then create it, edit an existing
 * note, or delete it through the REST client. Arguments read in onCreate choose the mode and the
 * position: lat, long, zoom, id, edit and note. The layout shows a Mapbox map centred on that
 * point with one marker, a text field with a length counter, and an action button. Each of the
 * three requests shows the loader while it runs. When the response has a true "result", the
 * request rebuilds the shared Sailing.userNotes list from "notes", posts a LoadToMapEvent and
 * dismisses the parent MapAddBottomSheetDialogFragment. Deletion reaches deleteMarker only through
 * an EventBus UserNoteDeleteCallback, so the fragment has to stay registered on the bus.
 */
package mobi.vallefen.sail;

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
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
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
import mobi.vallefen.callbacks.UserNoteDeleteCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.KeyboardUtils;
import mobi.vallefen.helpers.MyNestedScrollView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UserNote;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends Fragment {
    public static final String TAG = "NoteFragment";
    /**
     * Opened in onCreateView from the activity's preferences file; it stays null if the fragment
     * has no activity at that point.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Inflater cloned onto contextThemeWrapper, so the layout is inflated with AppTheme rather
     * than with the host's theme.
     */
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public View rootView;
    LinearLayout rootLinearLayout;
    CoordinatorLayout rootCoordinatorLayout;
    CardView mapCardView;
    MyNestedScrollView addInfoMyNestedScrollView;
    EditText infoDescEditText;
    Button addButton;
    TextView limitTextView;
    ConstraintLayout loaderConstraintLayout, errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    public MapView mapView;
    public MapboxMap mapboxMap;

    MenuItem deleteMenuItem;

    /**
     * Defaults used when no arguments are given; a Bundle returns 0.0 for a missing double, so
     * latitude and longitude fall back to 0.0 while zoom keeps 14.
     */
    Double latitude = 0.0, longitude = 0.0, zoom = 14.0;
    /**
     * edit picks update instead of add on the button and keeps the delete menu item; it also makes
     * the text field start prefilled.
     */
    boolean edit = false, viewFixed = false;
    /**
     * id names the note sent to edit_note and delete_note; limit only feeds the counter text;
     * mapViewHeight is read from the MapView once the map is ready.
     */
    int id = 0, limit = 200, mapViewHeight;
    /**
     * Starts as an empty string and is never set to null, so note.length() in onCreateView is
     * always safe to call.
     */
    String note = "";

    /**
     * Public no-argument constructor required for the framework to recreate the fragment; in that
     * case the values come from getArguments() in onCreate.
     */
    public NoteFragment() {
    }

    /**
     * Reads the same keys as onCreate, but straight from the given bundle; onCreate reads them
     * again from getArguments() and overwrites these fields whenever arguments were set.
     */
    public NoteFragment(Bundle args) {
        if (args != null) {
            latitude = args.getDouble("lat");
            longitude = args.getDouble("long");
            // A missing or zero zoom reads as 0.0, so the default 14.0 stays; a bundle holding
            // 16.0 replaces it.
            if (args.getDouble("zoom") > 0) {
                zoom = args.getDouble("zoom");
            }
            id = args.getInt("id");
            edit = args.getBoolean("edit");
            if (args.getString("note") != null) {
                note = args.getString("note");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The Mapbox singleton has to exist before a MapView is inflated, and that inflation
            // happens later in onCreateView.
            Mapbox.getInstance(getActivity(), "");
        }

        // Wins over the bundle constructor because it runs later; missing keys yield 0, 0.0 or
        // false rather than leaving the earlier values in place.
        Bundle args = getArguments();
        if (args != null) {
            latitude = args.getDouble("lat");
            longitude = args.getDouble("long");
            if (args.getDouble("zoom") > 0) {
                zoom = args.getDouble("zoom");
            }
            id = args.getInt("id");
            edit = args.getBoolean("edit");
            if (args.getString("note") != null) {
                note = args.getString("note");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        // Layout inflation must use this themed inflater so the views take AppTheme styles.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_note, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the fragment is nested in the bottom sheet; getParentFragment()
                // is null when it sits directly in an activity, and then the back arrow does
                // nothing.
                MapAddBottomSheetDialogFragment parentFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });

        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem paramMenuItem) {
                // The delete action only opens a confirmation alert that carries the note id; the
                // deletion itself runs when a UserNoteDeleteCallback reaches
                // onUserNoteDeleteCallback. Returning false leaves the click unconsumed.
                switch (paramMenuItem.getItemId()) {
                    case R.id.menu_delete:
                        if (edit) {
                            if (paramMenuItem.getItemId() == R.id.menu_delete) {
                                if (getActivity() != null) {
                                    AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.note_delete), id, "", 6);
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });

        mapView = rootView.findViewById(R.id.historyMapView);
        // The MapView must receive onCreate with the saved state before getMapAsync or any other
        // lifecycle call on it.
        mapView.onCreate(savedInstanceState);
        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        mapCardView = rootView.findViewById(R.id.mapCardView);
        addInfoMyNestedScrollView = rootView.findViewById(R.id.addInfoMyNestedScrollView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        rootCoordinatorLayout = rootView.findViewById(R.id.rootCoordinatorLayout);
        infoDescEditText = rootView.findViewById(R.id.infoDescEditText);
        limitTextView = rootView.findViewById(R.id.limitTextView);
        addButton = rootView.findViewById(R.id.addButton);

        // Counter text starts as length/limit, for example an 11-character note in edit mode shows
        // "11/200" and a new note shows "0/200".
        String limitStr = "0/" + limit;
        if (edit) {
            // setText runs before the watcher is attached, so it does not restyle the button; the
            // edit branch further down sets the accent style by hand for that reason.
            infoDescEditText.setText(note);
            limitStr = note.length() + "/" + limit;
        }

        limitTextView.setText(limitStr);
        infoDescEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Counts the raw length, spaces included, so "   " shows "3/200" and the accent
                // style even though the click handler treats it as empty after trimming.
                String presetChange = text.length() + "/" + limit;
                limitTextView.setText(presetChange);
                if (getActivity() != null) {
                    if (text.length() > 0) {
                        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_accent));
                        addButton.setTextColor(getActivity().getColor(R.color.white));
                    } else {
                        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_alt_border));
                        addButton.setTextColor(getActivity().getColor(R.color.textAlt));
                    }
                }
            }
        });

        // Trims the text before the check; empty text shows the hint alert and sends nothing.
        // Otherwise the keyboard is hidden before the request so the loader shown by onStart is
        // not covered.
        addButton.setOnClickListener(view -> {
            if (infoDescEditText != null) {
                if (!infoDescEditText.getText().toString().trim().equals("")) {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(infoDescEditText.getWindowToken(), 0);
                        }
                    }
                    // edit set in onCreate decides whether the text goes to add_note with the
                    // coordinates or to edit_note with the id.
                    if (!edit) {
                        addMarker();
                    } else {
                        updateMarker();
                    }
                } else {
                    if (getActivity() != null) {
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.note_desc_hint), 1);
                    }
                }
            }
        });

        // A new note has nothing to delete, so the menu item is removed; an edit starts with
        // prefilled text, so the button is given the non-empty style here.
        if (!edit) {
            materialToolbar.getMenu().removeItem(R.id.menu_delete);
        } else {
            addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_accent));
            addButton.setTextColor(getActivity().getColor(R.color.white));
        }

        //Map load
        initMap();

        // Hides the map card while the MapView's top edge is at or above 90 pixels from the screen
        // top, and shows it again once it scrolls back down.
        addInfoMyNestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] position = new int[2];
                mapView.getLocationOnScreen(position);

                if (position[1] <= 90) {
                    mapCardView.setVisibility(View.INVISIBLE);
                } else {
                    mapCardView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The root layout is sized to the window height minus 50 dp, the same amount given to the
        // bottom button below; if dpToPx(50) gives 150, a 2000 pixel window yields 1850.
        final CoordinatorLayout.LayoutParams linearLayoutLayoutParams = (CoordinatorLayout.LayoutParams) rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (linearLayoutLayoutParams != null) {
            linearLayoutLayoutParams.height = windowHeight - Pop.dpToPx(50, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);

        // The loader is moved down 80 dp and shortened by the same amount, so its bottom edge
        // stays at the window height.
        final CoordinatorLayout.LayoutParams constraintLayoutLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        // This value is reused for the error layout below.
        windowHeight = Pop.getWindowHeight(getContext());
        if (constraintLayoutLayoutParams != null) {
            constraintLayoutLayoutParams.height = windowHeight - Pop.dpToPx(80, getResources().getDisplayMetrics());
            constraintLayoutLayoutParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(constraintLayoutLayoutParams);
        // An empty click listener makes the loader consume taps, so the form underneath cannot be
        // used while a request runs.
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        // New params replace the layout's own ones, pinning the button to the bottom centre of the
        // coordinator at a fixed 50 dp height.
        final CoordinatorLayout.LayoutParams buttonLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonLayoutParams.height = Pop.dpToPx(50, getResources().getDisplayMetrics());
        addButton.setLayoutParams(buttonLayoutParams);

        // Same pattern as the loader but with a 60 dp offset, which keeps its bottom edge at the
        // window height.
        final CoordinatorLayout.LayoutParams errorConstraintLayoutLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (errorConstraintLayoutLayoutParams != null) {
            errorConstraintLayoutLayoutParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorConstraintLayoutLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorConstraintLayoutLayoutParams);

        // Resizes the root layout as the soft keyboard appears and disappears; the params object
        // captured above is modified and then set again, so the change is applied.
        KeyboardUtils.setKeyboardVisibilityListener(getActivity(), new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    Rect r = new Rect();
                    rootLinearLayout.getWindowVisibleDisplayFrame(r);
                    final int screenHeight = rootLinearLayout.getRootView().getHeight();

                    // The root view height minus the bottom of the visible frame, for example 2000
                    // - 1200 = 800, becomes the root layout's height while the keyboard is shown.
                    final int keypadHeight = screenHeight - r.bottom;
                    if (linearLayoutLayoutParams != null) {
                        linearLayoutLayoutParams.height = keypadHeight;
                    }
                    rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);
                } else {
                    // getContext() is null after the fragment is detached; the resize is skipped
                    // then, but the map card is still shown.
                    if (getContext() != null) {
                        int windowHeight = Pop.getWindowHeight(getContext());
                        if (linearLayoutLayoutParams != null) {
                            linearLayoutLayoutParams.height = windowHeight - Pop.dpToPx(50, getResources().getDisplayMetrics());
                        }
                        rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);
                    }

                    // The scroll listener may have hidden the card while the keyboard shrank the
                    // view, so it is made visible again once the keyboard closes.
                    mapCardView.setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    /**
     * Once the map is ready, stores it, loads the style from a remote URI, hides the logo and
     * attribution, reads the MapView height and moves the camera to the note's position. setStyle
     * loads asynchronously, which is why loadMarkerToMap may find no style yet and has to retry.
     */
    public void initMap() {
        mapView.getMapAsync(mapboxMap -> {
            this.mapboxMap = mapboxMap;
            this.mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailapp.example/styles/osm-bright/style.json"));

            this.mapboxMap.getUiSettings().setLogoEnabled(false);
            this.mapboxMap.getUiSettings().setAttributionEnabled(false);

            mapViewHeight = mapView.getHeight();

            this.mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude),
                    zoom));

            // Called straight away rather than from a style-loaded callback; the null-style retry
            // inside handles the wait.
            loadMarkerToMap();
        });
    }

    /**
     * Waits for the style by rescheduling itself every 250 ms on a Timer thread and hopping back
     * to the UI thread for each attempt; polling stops once the fragment has no activity. When the
     * style exists, it adds one source, one image and one symbol layer, all named
     * "markerLocation".
     */
    public void loadMarkerToMap() {
        if (getActivity() != null) {
            if (mapboxMap.getStyle() == null) {
                /*Style not loaded yet, retry shortly*/
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadMarkerToMap();
                            });
                        }
                    }
                }, 250);
            } else {
                // GeoJSON points take longitude first, so the order here is the reverse of the
                // LatLng used for the camera.
                GeoJsonSource source = new GeoJsonSource("markerLocation", Point.fromLngLat(longitude, latitude).toJson());
                mapboxMap.getStyle().addSource(source);
                Bitmap view = BitmapFactory.decodeResource(getResources(), R.drawable.ic_note_map);
                mapboxMap.getStyle().addImage("markerLocation", view);
                // iconAllowOverlap keeps the marker drawn even when it collides with the style's
                // own symbols.
                SymbolLayer layer = new SymbolLayer("markerLocation", "markerLocation").withProperties(PropertyFactory.iconImage("markerLocation"), PropertyFactory.iconAllowOverlap(true));
                mapboxMap.getStyle().addLayer(layer);
            }
        }
    }

    /**
     * true swaps the form for the loader and false swaps it back; each request calls it with true
     * from onStart and with false from every success or failure callback.
     */
    public void toggleLoader(boolean toggle) {
        if (toggle) {
            addInfoMyNestedScrollView.setVisibility(View.GONE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            addInfoMyNestedScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the header text from MainActivity's shared strings by error type and hides the form
     * while the error is on.
     */
    public void setErrorView(boolean toggle, boolean connectionError) {
        if (toggle) {
            if (connectionError) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            addInfoMyNestedScrollView.setVisibility(View.GONE);
        } else {
            addInfoMyNestedScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends latitude as "x" and longitude as "y" with the trimmed text; the server's reply then
     * replaces the locally held note list.
     */
    public void addMarker() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("x", latitude);
        requestParams.put("y", longitude);
        requestParams.put("note", infoDescEditText.getText().toString().trim());

        RestClient.post("add_note", requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        toggleLoader(false);

                        // A success with any status other than 200 only hides the loader and shows
                        // nothing.
                        if (statusCode == 200) {
                            try {
                                if (res.getBoolean("result")) {
                                    if (getActivity() != null) {
                                        // The shared list is emptied before parsing, so a
                                        // JSONException partway through leaves only the notes read
                                        // before it.
                                        Sailing.getInstance().userNotes.clear();
                                        Gson gson = new Gson();

                                        if (res.has("notes")) {
                                            // getString returns the JSON text of the value, so a
                                            // JSON null or an empty array leaves the list empty
                                            // and still posts the reload event; for example
                                            // "notes": [] becomes "[]" and is skipped.
                                            if (!res.getString("notes").equals("null") && !res.getString("notes").equals("[]")) {
                                                JSONArray notes = res.getJSONArray("notes");
                                                for (int i = 0; i < notes.length(); i++) {
                                                    UserNote note = gson.fromJson(String.valueOf(notes.getJSONObject(i)), UserNote.class);
                                                    // A JTS point is built only when both coordinates
                                                    // are present, with x as longitude and y as
                                                    // latitude; notes without them are still added, with
                                                    // location left unset.
                                                    if (note.latitude != null && note.longitude != null) {
                                                        GeometryFactory pgf = new GeometryFactory();
                                                        note.location = pgf.createPoint(new Coordinate(note.longitude, note.latitude));
                                                    }
                                                    Sailing.getInstance().userNotes.add(note);
                                                }
                                            }
                                        }

                                        // Subscribers to LoadToMapEvent redraw the user data from
                                        // the list just rebuilt.
                                        EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                        MapAddBottomSheetDialogFragment parentFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                        if (parentFragment != null) {
                                            parentFragment.dismiss();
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
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        toggleLoader(false);
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                        }
                    }

                    @Override
                    public void onStart() {
                        toggleLoader(true);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
    }

    /**
     * Sends only the id and the trimmed text; latitude and longitude are not part of this request.
     * The response is handled the same way as in addMarker.
     */
    public void updateMarker() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", id);
        requestParams.put("note", infoDescEditText.getText().toString().trim());

        RestClient.post("edit_note", requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        toggleLoader(false);

                        // As in addMarker, a non-200 success only hides the loader.
                        if (statusCode == 200) {
                            try {
                                if (res.getBoolean("result")) {
                                    if (getActivity() != null) {
                                        // Cleared before parsing; a JSONException mid-array leaves
                                        // only the notes read before it.
                                        Sailing.getInstance().userNotes.clear();
                                        getActivity();
                                        Gson gson = new Gson();

                                        if (res.has("notes")) {
                                            if (!res.getString("notes").equals("null") && !res.getString("notes").equals("[]")) {
                                                JSONArray notes = res.getJSONArray("notes");
                                                for (int i = 0; i < notes.length(); i++) {
                                                    UserNote note = gson.fromJson(String.valueOf(notes.getJSONObject(i)), UserNote.class);
                                                    if (note.latitude != null && note.longitude != null) {
                                                        GeometryFactory pgf = new GeometryFactory();
                                                        note.location = pgf.createPoint(new Coordinate(note.longitude, note.latitude));
                                                    }
                                                    Sailing.getInstance().userNotes.add(note);
                                                }
                                            }
                                        }

                                        EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                        MapAddBottomSheetDialogFragment parentFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                        if (parentFragment != null) {
                                            parentFragment.dismiss();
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
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // Same outcome as addMarker's handler, except the base handler is called
                        // after the alert rather than before it.
                        toggleLoader(false);
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                        }
                        super.onFailure(statusCode, headers, e, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        toggleLoader(true);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
    }

    /**
     * Reached only from onUserNoteDeleteCallback; sends just the note id and handles the reply
     * like addMarker, refilling the list from "notes" and dismissing the sheet.
     */
    public void deleteMarker() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", id);

        RestClient.post("delete_note", requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        toggleLoader(false);

                        if (statusCode == 200) {
                            try {
                                if (res.getBoolean("result")) {
                                    if (getActivity() != null) {
                                        // Emptied first, so a reply without "notes" leaves the
                                        // shared list empty after the delete.
                                        Sailing.getInstance().userNotes.clear();
                                        getActivity();
                                        Gson gson = new Gson();

                                        if (res.has("notes")) {
                                            if (!res.getString("notes").equals("null") && !res.getString("notes").equals("[]")) {
                                                JSONArray notes = res.getJSONArray("notes");
                                                for (int i = 0; i < notes.length(); i++) {
                                                    UserNote note = gson.fromJson(String.valueOf(notes.getJSONObject(i)), UserNote.class);
                                                    if (note.latitude != null && note.longitude != null) {
                                                        GeometryFactory pgf = new GeometryFactory();
                                                        note.location = pgf.createPoint(new Coordinate(note.longitude, note.latitude));
                                                    }
                                                    Sailing.getInstance().userNotes.add(note);
                                                }
                                            }
                                        }

                                        EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));

                                        MapAddBottomSheetDialogFragment parentFragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                                        if (parentFragment != null) {
                                            parentFragment.dismiss();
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
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // Connection-type failure; the loader is hidden before the alert appears.
                        toggleLoader(false);
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                        }
                        super.onFailure(statusCode, headers, e, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        toggleLoader(true);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView needs every lifecycle step forwarded from its host; the forwarding here
        // covers resume, start, pause, stop, destroy, low memory and state saving.
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again after every onStop, while unregistering only happens in onDestroy;
        // EventBus rejects a second register of the same subscriber, hence the check.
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

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();

        if (getActivity() != null) {
            // Closes the keyboard when the fragment stops, so it does not stay open over whatever
            // is shown next.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && infoDescEditText != null) {
                imm.hideSoftInputFromWindow(infoDescEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to the fragment's view, so it is destroyed together with the view
        // rather than in onDestroy.
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        // Matches the register in onStart; after this the fragment no longer receives
        // UserNoteDeleteCallback.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Any UserNoteDeleteCallback posted while the fragment is registered deletes the note with
     * this fragment's id; the event's contents are not read. With the default thread mode it runs
     * on the thread that posted the event.
     */
    @Subscribe
    public void onUserNoteDeleteCallback(UserNoteDeleteCallback callback) {
        deleteMarker();
    }
}
