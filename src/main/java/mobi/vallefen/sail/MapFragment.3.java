package mobi.vallefen.sail;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.AppCrashCallback;
import mobi.vallefen.menu.ShopFragment;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.models.objects.Weather;
import org.greenrobot.eventbus.Subscribe;

public class MapFragment extends Fragment {

    /**
     * A static list, shared by every instance of this fragment.
     */
    public static List<Feature> list;

    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;
    public LocationManager locationManager;

    public MapView mapView;
    public boolean menuOn = false;
    public static boolean loadingData = false;

    public RelativeLayout weatherRelativeLayout;
    public RelativeLayout noWeatherRelativeLayout;
    public RelativeLayout isWeatherRelativeLayout;
    public ImageView actWeatherImageView;
    public TextView actTemperatureTextView;
    public TextView actWindTextView;
    public TextView noWeatherTextView;
    public ImageView actWindDirImageView;

    RelativeLayout messageRelativeLayout;
    ConstraintLayout loaderConstraintLayout;
    public TextView messageTextView;
    public ImageView alertImageView;
    public ConstraintLayout sailingConstraintLayout;
    public ImageView traceArrowImageView;
    public ImageView windDirImageView;
    public ImageView windImageView;
    public ImageView speedImageView;
    public TextView toDestTextView;
    public TextView traceEtaTextView;
    public TextView setPointTextView;
    public TextView speedTextView;
    public TextView speedUnitTextView;
    public TextView weatherSeparatorTextView;
    public TextView weatherSeparator2TextView;

    public ImageButton targetActionButton;
    public ImageButton playActionButton;
    public ImageButton stopActionButton;
    public ImageButton plusActionButton;
    public ImageButton safetyActionButton;
    public ImageButton chooseImageButton;
    public ImageButton racingBackActionButton;
    public ImageButton regattaActionButton;

    ConstraintLayout badgeConstraintLayout;
    public ConstraintLayout dialogConstraintLayout;
    public TextView openStreetMapTextView;
    public TextView geoportalTextView;
    public TextView openTilesTextView;

    public ImageButton layersMapActionButton;

    public ImageButton filterUsersActionButton;
    public ImageButton filterPoiActionButton;
    public ImageButton filterEventsActionButton;

    public ImageButton closeFilterUsersActionButton;
    public ImageButton closeFilterPoiActionButton;
    public ImageButton closeFilterEventsActionButton;

    public RelativeLayout closeFilterPoiRelativeLayout;
    public RelativeLayout closeFilterEventsRelativeLayout;
    public RelativeLayout closeFilterUsersRelativeLayout;

    public LinearLayout contextFragmentLinearLayout;
    public TextView contextNameTextView;
    public Button contextCloseButton;

    Bundle savedInstance = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // The sailing singleton shares this LocationManager, so other code that reads it depends
        // on this view having been created.
        Sailing.getInstance().locationManager = locationManager;

        // Inflating through a themed context makes the layout use AppTheme no matter what theme
        // the host activity has.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_map, container, false);

        mapView = rootView.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before it is used; the same bundle is
        // kept in savedInstance for later map setup.
        mapView.onCreate(savedInstanceState);

        savedInstance = savedInstanceState;

        weatherRelativeLayout = rootView.findViewById(R.id.weatherRelativeLayout);
        weatherRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can arrive after the fragment has been detached, and getActivity() is
                // null then, so every handler checks it first.
                if(getActivity() != null) {
                    if(Sailing.getInstance().isPro) {
                        // A sheet already shown under tag "menu" blocks this one, so two sheets
                        // are not stacked. This sheet itself is shown under another tag, so it
                        // does not block the others.
                        if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                            WeatherBottomSheetDialogFragment bottomSheetDialogFragment = new WeatherBottomSheetDialogFragment();
                            bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "WeatherBottomSheetDialogFragment");
                        }
                    } else {
                        showProDialog();
                    }
                }
            }
        });

        openTilesTextView = rootView.findViewById(R.id.openTilesTextView);
        openTilesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the link fails if no app can handle ACTION_VIEW; the exception is caught
                // so the tap does not crash the app.
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.open_tiles_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        dialogConstraintLayout = rootView.findViewById(R.id.dialogConstraintLayout);
        openStreetMapTextView = rootView.findViewById(R.id.openStreetMapTextView);
        geoportalTextView = rootView.findViewById(R.id.geoportalTextView);
        openStreetMapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.open_street_map_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        geoportalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.geoportal_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        // swallows taps so they don't reach the map while loading
        loaderConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });


        noWeatherRelativeLayout = rootView.findViewById(R.id.noWeatherRelativeLayout);
        isWeatherRelativeLayout = rootView.findViewById(R.id.isWeatherRelativeLayout);
        actWeatherImageView = rootView.findViewById(R.id.actWeatherImageView);
        actTemperatureTextView = rootView.findViewById(R.id.actTemperatureTextView);
        actWindTextView = rootView.findViewById(R.id.actWindTextView);
        noWeatherTextView = rootView.findViewById(R.id.noWeatherTextView);
        actWindDirImageView = rootView.findViewById(R.id.actWindDirImageView);

        messageRelativeLayout = rootView.findViewById(R.id.messageRelativeLayout);
        messageTextView = rootView.findViewById(R.id.messageTextView);
        alertImageView = rootView.findViewById(R.id.alertImageView);

        sailingConstraintLayout = rootView.findViewById(R.id.sailingConstraintLayout);
        traceArrowImageView = rootView.findViewById(R.id.traceArrowImageView);
        setPointTextView = rootView.findViewById(R.id.setPointTextView);
        windDirImageView = rootView.findViewById(R.id.windDirImageView);

        traceEtaTextView = rootView.findViewById(R.id.traceEtaTextView);
        toDestTextView = rootView.findViewById(R.id.toDestTextView);

        speedImageView = rootView.findViewById(R.id.speedImageView);
        weatherSeparatorTextView = rootView.findViewById(R.id.weatherSeparatorTextView);
        weatherSeparator2TextView = rootView.findViewById(R.id.weatherSeparator2TextView);
        windImageView = rootView.findViewById(R.id.windImageView);
        speedTextView = rootView.findViewById(R.id.speedTextView);
        speedUnitTextView = rootView.findViewById(R.id.speedUnitTextView);
        speedTextView.setText("0.0");

        badgeConstraintLayout = rootView.findViewById(R.id.badgeConstraintLayout);

        safetyActionButton = rootView.findViewById(R.id.safetyActionButton);
        safetyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        SafetyBottomSheetDialogFragment bottomSheetDialogFragment = new SafetyBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "SafetyBottomSheetDialogFragment");
                    }
                }
            }
        });

        sailingConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trace details are for pro users only; everyone else is shown the upgrade dialog.
                if(Sailing.getInstance().isPro)
                    traceAction();
                else
                    showProDialog();

            }
        });

        targetActionButton = rootView.findViewById(R.id.targetActionButton);
        targetActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixToLocationToggleAction();
            }
        });

        playActionButton = rootView.findViewById(R.id.playActionButton);
        playActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseAction();
            }
        });

        stopActionButton = rootView.findViewById(R.id.stopActionButton);
        stopActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopDialog();
            }
        });

        plusActionButton = rootView.findViewById(R.id.menuImageButton);
        plusActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        MenuBottomSheetDialogFragment bottomSheetDialogFragment = new MenuBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
                    }
                }
            }
        });

        layersMapActionButton = rootView.findViewById(R.id.layersImageButton);
        layersMapActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("layers_map") == null) {
                        LayersMenuBottomSheetDialogFragment bottomSheetDialogFragment = new LayersMenuBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "layers_map");
                    }
                }
            }
        });

        chooseImageButton = rootView.findViewById(R.id.chooseImageButton);
        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        ChooseBottomSheetDialogFragment bottomSheetDialogFragment = new ChooseBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
                    }
                }
            }
        });

        regattaActionButton = rootView.findViewById(R.id.racingActionButton);
        racingBackActionButton = rootView.findViewById(R.id.racingBackActionButton);
        regattaActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegatta(false, null);
            }
        });
        // Race mode starts off each time the view is created, and the button references must be
        // set before this call.
        disableRace();

        filterUsersActionButton = rootView.findViewById(R.id.filterUsersActionButton);
        filterPoiActionButton = rootView.findViewById(R.id.filterPoiActionButton);
        filterEventsActionButton = rootView.findViewById(R.id.filterEventsActionButton);

        closeFilterUsersActionButton = rootView.findViewById(R.id.closeFilterUsersActionButton);
        closeFilterPoiActionButton = rootView.findViewById(R.id.closeFilterPoiActionButton);
        closeFilterEventsActionButton = rootView.findViewById(R.id.closeFilterEventsActionButton);

        closeFilterPoiRelativeLayout = rootView.findViewById(R.id.closeFilterPoiRelativeLayout);
        closeFilterEventsRelativeLayout = rootView.findViewById(R.id.closeFilterEventsRelativeLayout);
        closeFilterUsersRelativeLayout = rootView.findViewById(R.id.closeFilterUsersRelativeLayout);

        // These filter buttons have empty listeners, so tapping them does nothing.
        filterUsersActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        filterPoiActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        filterEventsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        closeFilterUsersActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For users only the filters are reset. No cached list is cleared, so the reload
                // still shows the users with the default filters.
                UsersFilters.getInstance().reset();
                setFiltersButtons();
                loadUsersToMap();
            }
        });

        closeFilterPoiActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showOnMap is cleared and the cached POI list is emptied before the reload, so
                // loadPoiToMap finds nothing to draw and the markers disappear.
                PoiFilters.getInstance().showOnMap = false;
                PoiFilters.getInstance().reset();
                Sailing.getInstance().poi.clear();
                setFiltersButtons();
                loadPoiToMap();
            }
        });

        closeFilterEventsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventsFilters.getInstance().showOnMap = false;
                EventsFilters.getInstance().reset();
                Sailing.getInstance().events.clear();
                setFiltersButtons();
                loadEventsToMap();
            }
        });


        contextFragmentLinearLayout = rootView.findViewById(R.id.contextFragmentLinearLayout);
        contextNameTextView = rootView.findViewById(R.id.contextNameTextView);
        contextCloseButton = rootView.findViewById(R.id.contextCloseButton);


        // Cached hourly forecast data is drawn right away when there is any, without waiting for a
        // new fetch.
        if (Weather.getInstance().forecastHourly.size() > 0) loadWeatherToMap();

        fixDevicesView();

        /* loader & info  */
        toggleLoader(true);
        showLoadingDataMessage();

        setMainMapVisible(false);
        loadingData = true;
        // The loading state is set before initMap, so map callbacks that check loadingData see it
        // as true.
        initMap();
        createDangerAreaNotificationChannel();
        createNotificationChannel();

        loadAppLink();

        return rootView;
    }

    /**
     * Decides, from the time stored in activeTimeOff, whether a trace left running should be ended
     * or offered for continuation, and asks the user through a confirm dialog.
     */
    public void checkTraceDuration() {
        // A null activeTimeOff means there is nothing to check, so isActive is left as it is and
        // no dialog appears.
        if(Sailing.getInstance().activeTimeOff == null) return;

        // isActive is cleared before either dialog is shown; it is set again only when the
        // continue answer arrives in onAppCrashCallback.
        Sailing.getInstance().isActive = false;

        Calendar then = Calendar.getInstance();
        then.setTime(Sailing.getInstance().activeTimeOff);

        Date date = new Date();
        Date date1 = then.getTime();
        // diff is in milliseconds; dividing by 1000 then 60 truncates to whole minutes, so
        // 3,659,999 ms gives 60 minutes and does not count as over the limit.
        long diff = date.getTime() - date1.getTime();

        long diffMinutes = (long) (diff / 1000) / 60;
        // More than 60 whole minutes since activeTimeOff stops the trace and offers to start a new
        // one; 60 minutes or less keeps it and offers to continue. The dialog codes 13 and 12 tell
        // the two cases apart.
        if(diffMinutes > 60) {
            stopAction();
            if(getActivity() != null) {
                ConfirmBottomSheetDialogFragment bottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(
                    getString(R.string.map_dialog_trace_active_title),
                    0,
                    getString(R.string.map_dialog_trace_active_info_start_new),
                    13
                );
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
            }
        } else {
            if(getActivity() != null) {
                ConfirmBottomSheetDialogFragment bottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(
                    getString(R.string.map_dialog_trace_active_title),
                    0,
                    getString(R.string.map_dialog_trace_active_info_continue_old),
                    12
                );
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
            }
        }
    }

    /**
     * Receives the user's answer to the dialogs shown by checkTraceDuration. CONTINUE confirmed
     * resumes the trace, CONTINUE declined stops it, and START confirmed begins a new one through
     * playPauseAction. START declined does nothing.
     */
    @Subscribe
    public void onAppCrashCallback(AppCrashCallback c) {
        if (c.mode == AppCrashCallback.CONTINUE) {
            if(c.confirmed) {
                Sailing.getInstance().isActive = true;
            } else {
                Sailing.getInstance().isActive = false;
                stopAction();
            }
        } else if (c.mode == AppCrashCallback.START) {
            // After the stale trace was already stopped in checkTraceDuration, confirming START
            // starts recording again.
            if(c.confirmed) playPauseAction();
        }
    }

    /**
     * The channel name and id both come from the same string resource, so the user sees the id
     * text as the channel name. Creating a channel that already exists with the same id updates it
     * rather than duplicating it, so calling this on every view creation is harmless.
     */
    private void createDangerAreaNotificationChannel() {
        if(getActivity() != null) {
            String name = getActivity().getString(R.string.alerts_danger_area_channel_id);
            String id = getActivity().getString(R.string.alerts_danger_area_channel_id);
            String description = getActivity().getString(R.string.alerts_danger_area_channel_id_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // NotificationChannel is an API 26 class, so this code requires a device on API level
            // 26 or higher.
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Default app channel, built the same way as the danger-area channel.
     */
    private void createNotificationChannel() {
        if(getActivity() != null) {
            String name = getActivity().getString(R.string.default_notification_channel_id);
            String id = getActivity().getString(R.string.default_notification_channel_id);
            String description = getActivity().getString(R.string.default_channel_id_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Opens the users screen over the map in the "frameLayout" container under tag "sail_users"
     * and adds it to the back stack, so Back returns to the map.
     */
    public void openMenuUsers(boolean toggle) {

        // Only closes the menu when asked, so callers that already closed it can pass false.
        if(toggle) toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new UsersFragment();
            // prevTab is set to "sail" and then overwritten with "sail_users" before commit; only
            // the second value remains once the method returns.
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            // The map fragment is hidden rather than removed, so its map and state survive while
            // the new screen is on top and come back when the back stack is popped.
            if (sailFragment != null) transaction.hide(sailFragment);
            // The fragment was created a few lines above and has not been added, so isAdded() is
            // false here and this removal never runs.
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_users");
            transaction.addToBackStack("sail_users");
            MainActivity.prevTab = "sail_users";

            transaction.commit();
        }
    }

    /**
     * Same flow as openMenuUsers for the POI screen under tag "sail_poi".
     */
    public void openMenuPoi(boolean toggle) {

        if(toggle) toggleMenu();

        if (getActivity() != null) {
            menuOn = false;
            setMainMapVisible(false);

            Fragment fragment = new PoiFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_poi");
            transaction.addToBackStack("sail_poi");
            MainActivity.prevTab = "sail_poi";

            transaction.commit();

        }
    }

    /**
     * Shows the event list in a bottom sheet instead of a full screen, and does not hide the map.
     * The sheet uses tag "menu", the tag the other buttons check before they open their own
     * sheets.
     */
    public void openMenuEvents(ArrayList<String> eids) {

        if (getActivity() != null) {
            menuOn = false;

            Bundle bundle = new Bundle();
            bundle.putString("entry", "first");
            // The "eids" key is only put in the bundle when there is at least one id; a null or
            // empty list leaves it out.
            if(eids != null && eids.size() > 0) bundle.putStringArrayList("eids", eids);
            bundle.putInt("from", 1);
            bundle.putString("type", "eventDetailsList");

            ChooseBottomSheetDialogFragment bottomSheetDialogFragment = new ChooseBottomSheetDialogFragment(bundle);
            bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
        }


    }

    /**
     * Same flow as openMenuUsers for the layers screen under tag "sail_layers"; the menu is always
     * toggled first.
     */
    public void openMenuLayers() {

        toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new LayersFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_layers");
            transaction.addToBackStack("sail_layers");
            MainActivity.prevTab = "sail_layers";

            transaction.commit();


        }
    }

    /**
     * Opens the shop screen under tag "sail_bats" with the same hide-and-add flow.
     */
    public void openMenuBats() {

        toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new ShopFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_bats");
            transaction.addToBackStack("sail_bats");
            MainActivity.prevTab = "sail_bats";

            transaction.commit();


        }
    }

}
