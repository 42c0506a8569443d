/*
 * Shows a bottom sheet where the user edits the filters for the users list: boat type, whether
 * only users on the water are shown, water object, distance and sort order. onCreateView copies
 * the committed values from the UsersFilters singleton into local fields. Dialogs, the seek bar
 * and the checkbox then change those fields, and prepareView redraws the labels after each change.
 * The filter button writes the fields back and posts a RefreshEvent. The water object choice
 * arrives as an EventBus SingleChoiceEvent, so the fragment is subscribed only between onStart and
 * onStop.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.SingleChoiceEvent;
import mobi.vallefen.helpers.CustomSingleChoiceDialog;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.models.realmObjects.RMWaterObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UsersFilterFragment extends BottomSheetDialogFragment {

    /**
     * Row containers that open the choice dialogs or toggle the checkbox; all views are looked up
     * in onCreateView.
     */
    public RelativeLayout
            boatTypeRelativeLayout,
            onWaterRelativeLayout,
            waterObjectRelativeLayout,
            sortRelativeLayout;

    public TextView
            boatTypeLabelTextView,
            waterObjectLabelTextView,
            distanceTextView,
            sortLabelTextView,
            clearTextView;

    public ImageView closeImageView;

    public CheckBox onWaterCheckBox;

    public SeekBar distanceSeekBar;

    public Button filterButton;

    public View rootView;

    /**
     * Themed context shared by the inflater and by every AlertDialog and CustomSingleChoiceDialog
     * opened from this sheet.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    /**
     * Working copy of the filter, committed only by setFilters. A value of 0 means no filter for
     * type, distance and waterObject. distance is in km, waterObject holds an RMWaterObject id
     * rather than a list position, and sort is an index into the users_sort array.
     */
    public int
        type = 0,
        distance = 0,
        waterObject = 0,
        sort = 0;

    public boolean onlyActive = true;

    /**
     * waterObjectsKeys and waterObjectsNames are parallel lists, so index i in both is the same
     * item. The map resolves an id to its name for the label.
     */
    public ArrayList<Integer> waterObjectsKeys = new ArrayList<>();
    public ArrayList<String> waterObjectsNames = new ArrayList<>();

    public Map<Integer, String> waterObjects = new HashMap<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Skipping the collapsed state opens the sheet straight at full height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Keep the sheet expanded when the user tries to drag it
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating through an AppTheme wrapper styles the views and the dialogs with the app
        // theme rather than the dialog's theme.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_users_filter, container, false);

        boatTypeRelativeLayout = rootView.findViewById(R.id.boatTypeRelativeLayout);
        onWaterRelativeLayout = rootView.findViewById(R.id.onWaterRelativeLayout);
        waterObjectRelativeLayout = rootView.findViewById(R.id.waterObjectRelativeLayout);
        distanceSeekBar = rootView.findViewById(R.id.distanceSeekBar);
        sortRelativeLayout = rootView.findViewById(R.id.sortRelativeLayout);

        boatTypeLabelTextView = rootView.findViewById(R.id.boatTypeLabelTextView);
        onWaterCheckBox = rootView.findViewById(R.id.onWaterCheckBox);
        waterObjectLabelTextView = rootView.findViewById(R.id.waterObjectLabelTextView);
        distanceTextView = rootView.findViewById(R.id.distanceTextView);
        sortLabelTextView = rootView.findViewById(R.id.sortLabelTextView);
        clearTextView = rootView.findViewById(R.id.clearTextView);
        closeImageView = rootView.findViewById(R.id.closeImageView);
        filterButton = rootView.findViewById(R.id.filterButton);

        Realm mRealm = Realm.getDefaultInstance();

        // Only water objects with a non-empty name are listed, sorted by name, and the query runs
        // synchronously on this thread.
        RealmResults<RMWaterObject> waterObjectsResults = mRealm.where(RMWaterObject.class).notEqualTo("name", "").sort("name").findAll();

        // Position 0 is a placeholder with key 0, so choosing the first dialog row sets
        // waterObject to 0, which means no water object filter.
        waterObjectsKeys.add(0);
        waterObjects.put(0, "Brak");
        waterObjectsNames.add("Brak");

        // Each object is appended at the same index in both lists, which onSingleChoiceEvent
        // depends on.
        for (RMWaterObject waterObject : waterObjectsResults) {
            waterObjectsKeys.add(waterObject.realmGet$id());
            waterObjectsNames.add(waterObject.realmGet$name());
            waterObjects.put(waterObject.realmGet$id(), waterObject.realmGet$name());
        }

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each seek bar step is 5 km
                int d = progress * 5;

                // For example, progress 3 gives 15 km, which is shown and stored, and progress 0
                // clears the distance. setProgress calls from prepareView also arrive here
                // whenever the progress actually changes.
                if (d>0) {
                    distanceTextView.setText(Integer.toString(d) + " " + getString(R.string.stats_km));
                    distance = d;
                } else {
                    distance = 0;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        clearTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear resets only the local fields; the singleton keeps its values until the
                // filter button is pressed.
                type = 0;
                distance = 0;
                waterObject = 0;
                onlyActive = true;
                sort = 0;

                prepareView();
            }
        });

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilters();
                dismiss();
            }
        });

        onWaterRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the checkbox by hand. The checkbox consumes taps on
                // itself, so it has its own listener below that only reads the new state.
                onWaterCheckBox.setChecked(!onWaterCheckBox.isChecked());
                onlyActive = onWaterCheckBox.isChecked();
            }
        });

        onWaterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyActive =  onWaterCheckBox.isChecked();
            }
        });

        boatTypeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

                builder.setTitle(R.string.users_filter_boat_type);

                // The current type is preselected, and the chosen index is stored as type
                // directly; index 0 makes prepareView show the heading instead of a boat type.
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.users_boat_types_filter), type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        type = which;
                        prepareView();
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

        waterObjectRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No listener is passed here. The position of the chosen row is handled by the
                // onSingleChoiceEvent subscriber, which maps it through waterObjectsKeys.
                new CustomSingleChoiceDialog(contextThemeWrapper, waterObjectsNames.toArray(new String[waterObjectsNames.size()])).show();
            }
        });

        sortRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

                // The chosen index is stored as sort and later read back from the same users_sort
                // array in prepareView.
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.users_sort), sort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sort = which;
                        prepareView();
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

        // The committed values are loaded after the listeners are attached and before prepareView,
        // so the views open showing the current filter.
        type = UsersFilters.getInstance().type;
        distance = UsersFilters.getInstance().distance;
        waterObject = UsersFilters.getInstance().waterObject;
        onlyActive = UsersFilters.getInstance().onlyActive;
        sort = UsersFilters.getInstance().sort;

        prepareView();

        return rootView;
    }

    /**
     * Writes the local fields into the views without changing the fields, apart from seek bar
     * callbacks. Every edit path calls it afterwards.
     */
    public void prepareView() {
        String[] sortArray = getResources().getStringArray(R.array.users_sort);

        if (type > 0) {
            // A type above 0 is used as the key into MainActivity.boatTypes; 0 shows the row
            // heading.
            boatTypeLabelTextView.setText(MainActivity.boatTypes.get(type));
        } else {
            boatTypeLabelTextView.setText(getString(R.string.users_filter_boat_type));
        }
        onWaterCheckBox.setChecked(onlyActive);

        if (distance > 0) {
            distanceTextView.setText(Integer.toString(distance) + " " + getString(R.string.stats_km));
            // Turns km back into seek bar steps, so 25 km becomes progress 5.
            distanceSeekBar.setProgress(distance/5);
        } else {
            distanceSeekBar.setProgress(0);
        }

        // The label changes only when a water object is set; its name comes from the id map.
        if (waterObject > 0) {
            waterObjectLabelTextView.setText(waterObjects.get(waterObject));
        }

        // sort must be a valid index into users_sort.
        sortLabelTextView.setText(sortArray[sort]);
    }

    public void setFilters() {
        // Copies all five fields so that the list reads a complete, consistent filter.
        UsersFilters.getInstance().type = type;
        UsersFilters.getInstance().distance = distance;
        UsersFilters.getInstance().waterObject = waterObject;
        UsersFilters.getInstance().onlyActive = onlyActive;
        UsersFilters.getInstance().sort = sort;

        // The list reloads with the new filters.
        EventBus.getDefault().post(new RefreshEvent("users"));
        dismiss();
    }

    @Subscribe
    public void onSingleChoiceEvent(SingleChoiceEvent event) {
        // event.pos indexes the dialog rows built from waterObjectsNames, which share their order
        // with waterObjectsKeys. For example, position 0 gives key 0 and clears the filter.
        waterObject = waterObjectsKeys.get(event.pos);
        prepareView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to while the sheet is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
