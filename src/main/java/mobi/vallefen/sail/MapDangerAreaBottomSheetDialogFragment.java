/*
 * Shows one user danger area from the map as a bottom sheet: its description, author, date and
 * verification level. Depending on the feature's "me" and "canVote" flags, it also shows
 * edit/delete controls or yes/no vote controls. A vote posts UserDangerAreaVoteCallback and
 * dismisses at once. Delete first opens AppMessage's confirm alert with the area id. The actual
 * server delete runs in deleteMarker when a UserDangerAreaDeleteCallback arrives, which can only
 * happen while the fragment is registered on EventBus between onStart and onStop. A successful
 * delete rebuilds the shared Sailing.userDangerAreas list from the response and posts
 * LoadToMapEvent so the map redraws. Edit dismisses this sheet and opens
 * MapAddBottomSheetDialogFragment in edit mode. The feature and zoom survive recreation as JSON in
 * saved state. MapFragment.isModalVisible is true from onCreate until onDestroy.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.divider.MaterialDivider;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfTransformation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.UserDangerAreaDeleteCallback;
import mobi.vallefen.callbacks.UserDangerAreaVoteCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UserDangerArea;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDangerAreaBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "MapDangerAreaBottomSheetDialogFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    TextView dialogTitleTextView, dialogVerifiedTextView, dialogUserTextView, dialogDateTextView;
    ConstraintLayout confirmConstraintLayout, dialogVerifiedConstraintLayout, editConstraintLayout;
    Button confirmButton, cancelButton;

    // UI elements
    MaterialDivider materialDivider;
    Button deleteButton, editButton;

    /**
     * Every property is read as a string (or boolean) from this feature, so it must be non-null by
     * onCreateView, either from the two-argument constructor or restored in onCreate.
     */
    Feature feature;
    double zoom;

    // empty constructor on screen orientation changes
    public MapDangerAreaBottomSheetDialogFragment() {}

    /**
     * Used when opening the sheet from the map. After recreation the system calls the empty
     * constructor instead, and the fields are then refilled from saved state.
     */
    public MapDangerAreaBottomSheetDialogFragment(Feature feat, double zoom) {
        this.feature = feat;
        this.zoom = zoom;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        return bottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring only when feature is still null keeps a constructor-supplied feature in
        // preference to saved state.
        if (feature == null && savedInstanceState != null && savedInstanceState.containsKey("feature")) {
            feature = Feature.fromJson(savedInstanceState.getString("feature"));
            zoom = savedInstanceState.getDouble("zoom");
        }
        // Static flag shared with MapFragment; setting it here and clearing it in onDestroy marks
        // a modal as open for this fragment's whole lifetime.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feature != null) {
            // Feature is stored as its GeoJSON string, and onCreate rebuilds it with
            // Feature.fromJson; zoom is saved only alongside a feature.
            outState.putString("feature", feature.toJson());
            outState.putDouble("zoom", zoom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // keep main activity's theme but change style/colors
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflate the layout for this fragment
        rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_map_danger_area, container, false);

        dialogTitleTextView = rootView.findViewById(R.id.dialogTitleTextView);
        dialogVerifiedConstraintLayout = rootView.findViewById(R.id.dialogVerifiedConstraintLayout);
        dialogVerifiedTextView = rootView.findViewById(R.id.dialogVerifiedTextView);
        dialogUserTextView = rootView.findViewById(R.id.dialogUserTextView);
        dialogDateTextView = rootView.findViewById(R.id.dialogDateTextView);
        materialDivider = rootView.findViewById(R.id.materialDivider);
        confirmConstraintLayout = rootView.findViewById(R.id.confirmConstraintLayout);
        editConstraintLayout = rootView.findViewById(R.id.editConstraintLayout);
        deleteButton = rootView.findViewById(R.id.deleteButton);
        editButton = rootView.findViewById(R.id.editButton);
        confirmButton = rootView.findViewById(R.id.confirmButton);
        cancelButton = rootView.findViewById(R.id.cancelButton);

        // An empty description hides the title row entirely instead of showing a blank line.
        if (! feature.getStringProperty("description").equals("")) {
            dialogTitleTextView.setText(feature.getStringProperty("description"));
        } else {
            dialogTitleTextView.setVisibility(View.GONE);
        }

        dialogUserTextView.setText(feature.getStringProperty("name"));

        // date
        String date = feature.getStringProperty("addDate");
        if (! date.equals("")) {
            // Replacing ordinary spaces with non-breaking ones keeps the date and time together on
            // one line instead of wrapping between them.
            date = date.replace(" ", "\u00A0"); // non breaking space
            dialogDateTextView.setText(date);
        }

        // if approved > 0 display the verification info
        if (feature.hasProperty("approved")) {
            // "approved" arrives as a string property and is parsed, so a non-numeric value throws
            // NumberFormatException here.
            int approved = Integer.parseInt(feature.getStringProperty("approved"));
            if (approved > 0) {
                String approveText;
                // For example, approved 2 shows map_dialog_danger_approved, and approved 1 (or any
                // positive value other than 2) shows map_dialog_danger_approved_2. A value of 0
                // leaves the verified row as the layout defines it.
                if (approved == 2) {
                    approveText = getString(R.string.map_dialog_danger_approved);
                } else {
                    approveText = getString(R.string.map_dialog_danger_approved_2);
                }
                dialogVerifiedTextView.setText(approveText);
                dialogVerifiedConstraintLayout.setVisibility(View.VISIBLE);
            }
        }

        boolean canVote = feature.getBooleanProperty("canVote"); // we can vote in y/n
        boolean isMine = feature.getBooleanProperty("me"); // this danger was proposed by me (we can delete or edit)

        // The divider is made visible when either the edit row or the vote row is shown, so it
        // appears only when at least one action section follows.
        if (! isMine) {
            editConstraintLayout.setVisibility(View.GONE);
        } else {
            materialDivider.setVisibility(View.VISIBLE);
            editConstraintLayout.setVisibility(View.VISIBLE);

            // delete button
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // The area id is parsed from the feature's string "id" property. The
                        // delete request itself is made later, from
                        // onUserDangerAreaDeleteCallback.
                        AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.danger_delete), Integer.parseInt(feature.getStringProperty("id")), "", 5);
                    }
                }
            });

            // edit button
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "lat", "long" and "zoom" use the same keys MapAddFragment reads, and "edit"
                    // and "mode" tell the add flow it is editing an existing area. radius, lat and
                    // long are parsed from string properties, so a malformed value throws before
                    // the new sheet opens.
                    Bundle data = new Bundle();
                    data.putInt("id", Integer.parseInt(feature.getStringProperty("id")));
                    data.putString("description", feature.getStringProperty("description"));
                    data.putInt("radius", Integer.parseInt(feature.getStringProperty("radius")));
                    data.putDouble("lat", Double.parseDouble(feature.getStringProperty("latitude")));
                    data.putDouble("long", Double.parseDouble(feature.getStringProperty("longitude")));
                    data.putDouble("zoom", zoom);
                    data.putBoolean("edit", true); // did we came to this in 'edit mode'
                    data.putString("mode", "edit_da");
                    // This sheet is dismissed before the edit sheet is shown, so the two are never
                    // on screen together.
                    dismiss(); // close current window
                    MapAddBottomSheetDialogFragment fragment = new MapAddBottomSheetDialogFragment(data);
                    if (getActivity() != null) {
                        fragment.show(getActivity().getSupportFragmentManager(), "MapAddBottomSheetDialogFragment");
                    }
                }
            });
        }

        // Without a vote right, the whole confirm row and both buttons are hidden.
        if (! canVote) {
            confirmConstraintLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            confirmConstraintLayout.setVisibility(View.VISIBLE);
            materialDivider.setVisibility(View.VISIBLE);

            // vote yes
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1 is posted for yes and 0 for no, keyed by the area id. The dialog closes
                    // immediately, without waiting for any result from the subscriber.
                    EventBus.getDefault().post(new UserDangerAreaVoteCallback(Integer.parseInt(feature.getStringProperty("id")), 1));

                    // close dialog
                    dismiss();
                }
            });
            // vote no
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new UserDangerAreaVoteCallback(Integer.parseInt(feature.getStringProperty("id")), 0));

                    // close dialog
                    dismiss();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced; EventBus
        // rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sends the area id to "delete_area". On a true result it replaces the whole shared
     * danger-area list with the "areas" array from the response, so the list reflects the server's
     * state after deletion.
     */
    public void deleteMarker(int dangerID) {
        RequestParams client = new RequestParams();
        client.put("id", dangerID);

        RestClient.post("delete_area", client, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
            } // called before request is started

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is handled; any other success code is ignored without an alert.
                if (statusCode == 200) {
                    try {
                        boolean result = response.getBoolean("result");
                        if (result) {
                            // refresh user danger areas on the map
                            if (getActivity() != null) {

                                // reload all user driven data
                                Sailing.getInstance().userDangerAreas.clear();
                                // parse areas
                                getActivity();
                                Gson gson = new Gson();
                                // A missing "areas" key, or the literal strings "null" or "[]",
                                // all leave the list empty after the clear above, and the map is
                                // still told to reload.
                                if ((response.has("areas")) && (! response.getString("areas").equals("null")) && (! response.getString("areas").equals("[]"))) {
                                    JSONArray jsonDangerArea = response.getJSONArray("areas");
                                    for (int i = 0; i < jsonDangerArea.length(); i++) {
                                        JSONObject areaJsonObject = jsonDangerArea.getJSONObject(i);

                                        // Gson maps each array element onto UserDangerArea by
                                        // field name.
                                        final UserDangerArea area = gson.fromJson(String.valueOf(areaJsonObject), UserDangerArea.class);
                                        // set JTS geom coords
                                        if ((area.latitude != null) && (area.longitude != null)) {
                                            // JTS coordinates are (x, y), so longitude goes first.
                                            // The MapBox circle below uses radius/10 metres with
                                            // 50 steps: a radius of 505 gives 50.5 m, because the
                                            // cast to double happens before the division.
                                            area.location = new GeometryFactory().createPoint(new Coordinate(area.longitude, area.latitude));
                                            // prepare MapBox circle
                                            area.circleMapBox = TurfTransformation.circle(Point.fromLngLat(area.longitude, area.latitude), (double) area.radius/10, 50, "meters");
                                            // prepare JTS circle
                                            area.circle = Pop.mapBoxPolygonToJTSPolygon(area.circleMapBox);
                                        }
                                        // Areas without coordinates are still added, just without
                                        // location or circle geometry.
                                        Sailing.getInstance().userDangerAreas.add(area);
                                    }
                                }

                                // post events to map
                                EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));
                                // Two reload events are posted, one for all user-driven data and
                                // one for danger areas specifically, then the sheet closes.
                                EventBus.getDefault().post(new LoadToMapEvent("usersDangerAreas"));

                                // close dialog
                                dismiss();
                            }
                        } else {
                            if (getActivity() != null) {
                                // A result of false from the server shows the generic rest_error
                                // alert and leaves the list and the dialog untouched.
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed or incomplete response body lands here. If it fails after
                        // the clear, the shared list may be left partially filled.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A failure with a plain-text body shows rest_error, while a failure with a JSON
                // body (below) shows rest_error_connection.
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error_connection), 1);
                }
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        }); //end client
    }

    /**
     * Runs for every UserDangerAreaDeleteCallback posted while this fragment is registered, on the
     * posting thread by EventBus default.
     */
    @Subscribe
    public void onUserDangerAreaDeleteCallback(UserDangerAreaDeleteCallback event) {
        deleteMarker(event.id);
    }
}
