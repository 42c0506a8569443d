/*
 * Shows a bottom-sheet menu for choosing map imagery, toggling six overlay layers, picking a style
 * mode and a unit system. Choices are saved in the app's private SharedPreferences. Each overlay
 * toggle or imagery change is posted at once on the default EventBus, while the style mode is only
 * stored and a ChangeMapStyleEvent follows on dismiss. onCreateView inflates the layout,
 * prepareView copies stored state into the views, and only then does setListeners attach handlers,
 * so the initial tab selections fire no listener. The fragment holds MapFragment.isModalVisible
 * while it exists and handles NavigateBackCallback between onStart and onStop.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ChangeMapStyleEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.callbacks.ShowProDialogCallback;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LayersMenuBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Theme wrapper built in onCreateView so the layout inflates with AppTheme whatever theme the
     * dialog window carries.
     */
    Context contextThemeWrapper;
    LayoutInflater localInflater;
    /**
     * The sheet container inside the dialog window, assigned only when the dialog is shown;
     * navigateBack resizes it.
     */
    FrameLayout bottomSheet;
    Button closeButton;

    ImageView map2dSelectedImageView, satelliteSelectedImageView;

    ConstraintLayout map2dConstraintLayout, satelliteConstraintLayout, proConstraintLayout;
    ConstraintLayout mapBatsConstraintLayout, mapPoiConstraintLayout, mapEventsConstraintLayout,
            mapUsersConstraintLayout, mapNotesConstraintLayout, mapUsersDangerConstraintLayout;

    /**
     * Check-mark indicators whose visibility is the single record of whether each overlay is on;
     * click handlers read and flip it rather than rereading preferences.
     */
    ConstraintLayout mapBatsCheckConstraintLayout, mapPoiCheckConstraintLayout, mapEventsCheckConstraintLayout,
            mapUsersCheckConstraintLayout, mapNotesCheckConstraintLayout, mapUsersDangerCheckConstraintLayout;

    TabLayout viewModeTabLayout, unitsTabLayout;
    TabItem autoTabItem, dayTabItem, nightTabItem;

    /**
     * Stays null if the fragment has no activity when onCreateView runs; prepareView and every
     * listener depend on it being set.
     */
    SharedPreferences sharedPreferences;

    View rootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet view exists only once the dialog is showing, so expansion is deferred to the
        // show listener.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // With collapsed skipped, dragging the expanded sheet down hides it instead of
                    // stopping at a peek height.
                    bottomSheetBehavior.setSkipCollapsed(true);
                    // Opens fully expanded so every row of the menu is visible without dragging.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return bottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static flag shared with MapFragment, set here and cleared in onDestroy, so it is true
        // for exactly the fragment's lifetime.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater localInflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Cloning the inflater into the wrapper is what applies AppTheme to the inflated views.
        this.localInflater = localInflater.cloneInContext(contextThemeWrapper);
        this.rootView = this.localInflater.inflate(R.layout.fragment_layers_menu, container, false);

        closeButton = rootView.findViewById(R.id.closeButton);

        map2dSelectedImageView = rootView.findViewById(R.id.map2dSelectedImageView);
        satelliteSelectedImageView = rootView.findViewById(R.id.satelliteSelectedImageView);

        mapBatsCheckConstraintLayout = rootView.findViewById(R.id.mapBatsCheckConstraintLayout);
        mapPoiCheckConstraintLayout = rootView.findViewById(R.id.mapPoiCheckConstraintLayout);
        mapEventsCheckConstraintLayout = rootView.findViewById(R.id.mapEventsCheckConstraintLayout);
        mapUsersCheckConstraintLayout = rootView.findViewById(R.id.mapUsersCheckConstraintLayout);
        mapNotesCheckConstraintLayout = rootView.findViewById(R.id.mapNotesCheckConstraintLayout);
        mapUsersDangerCheckConstraintLayout = rootView.findViewById(R.id.mapUsersDangerCheckConstraintLayout);

        map2dConstraintLayout = rootView.findViewById(R.id.map2dConstraintLayout);
        satelliteConstraintLayout = rootView.findViewById(R.id.satelliteConstraintLayout);
        proConstraintLayout = rootView.findViewById(R.id.proConstraintLayout);

        mapBatsConstraintLayout = rootView.findViewById(R.id.mapBatsConstraintLayout);
        mapPoiConstraintLayout = rootView.findViewById(R.id.mapPoiConstraintLayout);
        mapEventsConstraintLayout = rootView.findViewById(R.id.mapEventsConstraintLayout);
        mapUsersConstraintLayout = rootView.findViewById(R.id.mapUsersConstraintLayout);
        mapNotesConstraintLayout = rootView.findViewById(R.id.mapNotesConstraintLayout);
        mapUsersDangerConstraintLayout = rootView.findViewById(R.id.mapUsersDangerConstraintLayout);

        viewModeTabLayout = rootView.findViewById(R.id.viewModeTabLayout);
        autoTabItem = rootView.findViewById(R.id.autoTabItem);
        dayTabItem = rootView.findViewById(R.id.dayTabItem);
        nightTabItem = rootView.findViewById(R.id.nightTabItem);

        unitsTabLayout = rootView.findViewById(R.id.unitsTabLayout);

        // prepareView must run before setListeners: selecting the saved units tab with no listener
        // attached avoids writing the unit back through MyUnits.setUnit on every open.
        prepareView();
        setListeners();

        return rootView;
    }

    public void prepareView() {

        // Pro users have no use for the upsell row, so it is removed from the layout.
        if (Sailing.getInstance().isPro) {
            proConstraintLayout.setVisibility(View.GONE);
        }

        // When isOrto is set, the satellite indicator is shown in place of the 2D one; otherwise
        // the layout's own default indicator state stands.
        if (Sailing.getInstance().isOrto) {
            map2dSelectedImageView.setVisibility(View.GONE);
            satelliteSelectedImageView.setVisibility(View.VISIBLE);
        }

        // Each layer key defaults to true, so a layer never toggled before opens with its check
        // mark shown.
        if(sharedPreferences.getBoolean("showMapsLayers", true)) {
            mapBatsCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapBatsCheckConstraintLayout.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("showPoiLayer", true)) {
            mapPoiCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapPoiCheckConstraintLayout.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("showEventsLayer", true)) {
            mapEventsCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapEventsCheckConstraintLayout.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("showUsersLayer", true)) {
            mapUsersCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapUsersCheckConstraintLayout.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("showUserDrivenDataLayer", true)) {
            mapNotesCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapNotesCheckConstraintLayout.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("showUsersDangerAreasLayer", true)) {
            mapUsersDangerCheckConstraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            mapUsersDangerCheckConstraintLayout.setVisibility(View.GONE);
        }

        // The saved unit value is used directly as a tab index, default 0 for the first tab; if no
        // tab exists at that index, requireNonNull throws and view creation fails.
        Objects.requireNonNull(unitsTabLayout.getTabAt(sharedPreferences.getInt("unit", 0))).select();
    }

    public void setListeners() {

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also runs onDismiss, which posts ChangeMapStyleEvent.
                dismiss();
            }
        });

        map2dConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler does anything only for pro users, and only when 2D is not already
                // the marked choice, so repeated taps post nothing.
                if(Sailing.getInstance().isPro) {
                    if (map2dSelectedImageView.getVisibility() != View.VISIBLE) {
                        map2dSelectedImageView.setVisibility(View.VISIBLE);
                        satelliteSelectedImageView.setVisibility(View.GONE);
                        EventBus.getDefault().post(new LoadToMapEvent("satellite"));
                    }
                }
            }
        });

        satelliteConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Sailing.getInstance().isPro) {

                    // Only a change of selection swaps the two indicators and posts an event;
                    // tapping the already-marked satellite row does nothing.
                    if (satelliteSelectedImageView.getVisibility() != View.VISIBLE) {
                        satelliteSelectedImageView.setVisibility(View.VISIBLE);
                        map2dSelectedImageView.setVisibility(View.GONE);
                        EventBus.getDefault().post(new LoadToMapEvent("satellite"));
                    }

                }
                else {
                    // Non-pro users get the sheet closed first, then a ShowProDialogCallback so a
                    // subscriber can present the pro offer.
                    dismiss();
                    EventBus.getDefault().post(new ShowProDialogCallback());
                }
            }
        });

        mapBatsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current check-mark visibility decides the new state: visible means on, so
                // the tap turns the layer off, stores false and hides the mark, and the reverse
                // for hidden; the same pattern repeats for the five layer rows below.
                if(mapBatsCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapBatsCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showMapsLayers", false).apply();
                }
                else {
                    mapBatsCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showMapsLayers", true).apply();
                }
                // Posted on both branches, so subscribers learn of every toggle and must read the
                // stored preference to know the new state.
                EventBus.getDefault().post(new LoadToMapEvent("bats"));
            }
        });

        mapPoiConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapPoiCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapPoiCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showPoiLayer", false).apply();
                }
                else {
                    mapPoiCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showPoiLayer", true).apply();
                }
                // Each layer row pairs one preference key with one event name: here showPoiLayer
                // and "poi".
                EventBus.getDefault().post(new LoadToMapEvent("poi"));
            }
        });

        mapEventsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapEventsCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapEventsCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showEventsLayer", false).apply();
                }
                else {
                    mapEventsCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showEventsLayer", true).apply();
                }
                EventBus.getDefault().post(new LoadToMapEvent("events"));
            }
        });

        mapUsersConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapUsersCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapUsersCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showUsersLayer", false).apply();
                }
                else {
                    mapUsersCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showUsersLayer", true).apply();
                }
                EventBus.getDefault().post(new LoadToMapEvent("users"));
            }
        });

        mapNotesConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapNotesCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapNotesCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showUserDrivenDataLayer", false).apply();
                }
                else {
                    mapNotesCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showUserDrivenDataLayer", true).apply();
                }
                // The key showUserDrivenDataLayer and the event name userDrivenData differ from
                // the row's "notes" naming; both must be kept as written for subscribers and
                // stored values to match.
                EventBus.getDefault().post(new LoadToMapEvent("userDrivenData"));
            }
        });

        mapUsersDangerConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapUsersDangerCheckConstraintLayout.getVisibility() == View.VISIBLE) {
                    mapUsersDangerCheckConstraintLayout.setVisibility(View.GONE);
                    sharedPreferences.edit().putBoolean("showUsersDangerAreasLayer", false).apply();
                }
                else {
                    mapUsersDangerCheckConstraintLayout.setVisibility(View.VISIBLE);
                    sharedPreferences.edit().putBoolean("showUsersDangerAreasLayer", true).apply();
                }
                // The danger-areas layer follows the same toggle, persist and post sequence as the
                // others.
                EventBus.getDefault().post(new LoadToMapEvent("usersDangerAreas"));
            }
        });

        // A one-element array lets the anonymous listener below update a captured local, which
        // Java requires to be effectively final. The default 1 selects the second tab when no
        // style has been stored.
        int [] mapStyle = {sharedPreferences.getInt("mapStyleMode", 1)};

        // Selected before the listener is added, so restoring the saved mode does not rewrite it;
        // a stored 2, for example, selects the third tab silently.
        viewModeTabLayout.getTabAt(mapStyle[0]).select();

        viewModeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position itself is the stored mode, so tab order in the layout defines
                // what each stored number means.
                mapStyle[0] = tab.getPosition();
                // Only persisted here; the map is told about the style change by onDismiss, not on
                // each tab change.
                sharedPreferences.edit().putInt("mapStyleMode", mapStyle[0]).apply();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        unitsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // MyUnits.setUnit receives the tab position and the preferences; prepareView
                // restores the selection from the "unit" key, which ties tab order to stored
                // values.
                MyUnits.setUnit(tab.getPosition(), sharedPreferences);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits onNavigateBackCallback to the
        // period the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops events from reaching the fragment while it is
        // being stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void navigateBack() {
        // More than one child back-stack entry means a nested screen is showing; popping it
        // returns to the previous one, while at the root level the whole sheet is dismissed.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {

            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            // Pop.getWindowHeight supplies the height the sheet is set to before the pop, so the
            // container is resized to the window height as the nested screen goes.
            int windowHeight = Pop.getWindowHeight(this.getContext());
            if (params != null)
                params.height = windowHeight;

            bottomSheet.setLayoutParams(params);
            // popBackStack is asynchronous, so the layout change above is applied before the
            // previous child fragment returns.
            getChildFragmentManager().popBackStack();

        } else {
            dismiss();
        }
    }

    @Subscribe
    public void onNavigateBackCallback(NavigateBackCallback navigateBackCallback) {
        // Any NavigateBackCallback posted on the default bus while this fragment is registered
        // drives the same back logic as navigateBack.
        navigateBack();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, whether from the close button, the satellite row for non-pro
        // users, navigateBack or dragging the sheet away, so the map can apply the mode stored
        // under mapStyleMode.
        EventBus.getDefault().post(new ChangeMapStyleEvent());
    }
}
