/*
 * Hosts the map screen and the screens stacked over it, loads lookup tables from resource arrays
 * into public static maps for other classes to read, and drives periodic syncs. onCreate sets up
 * Realm, the saved token and the tables before super.onCreate, then starts a one-second tick on
 * the main looper. Each tick runs, through Refresher, every named job whose interval has passed
 * since the time stored for it in timers. The static helpers let other code move a job's last-run
 * time or its interval. EventBus events drive logout, app close, keep-screen-on, the message count
 * and photo cropping.
 */
package mobi.vallefen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.FacebookSdk;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.AppCloseCallback;
import mobi.vallefen.callbacks.AppExpiredCallback;
import mobi.vallefen.callbacks.KeepScreenOnEvent;
import mobi.vallefen.callbacks.LogoutEvent;
import mobi.vallefen.callbacks.NotificationMessageOpenEvent;
import mobi.vallefen.callbacks.PhotoPickerEvent;
import mobi.vallefen.callbacks.SessionExpiredEvent;
import mobi.vallefen.callbacks.SetWeatherDescriptionsCallback;
import mobi.vallefen.callbacks.ShowNotificationsEvent;
import mobi.vallefen.helpers.MyRealmMigration;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.logbook.LogbookImageBottomSheetDialogFragment;
import mobi.vallefen.login.LoginActivity;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMNotification;
import mobi.vallefen.sail.MapFragment;
import mobi.vallefen.services.ForegroundService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: hosts MapFragment (tag "sail") in frameLayout and the screens that the code adds
 * over it, owns the tables read from resources, and runs the timers that drive Refresher's syncs
 * while the app is open.
 */
public class MainActivity extends AppCompatActivity {

    public static final String MAP_LAYER_PREFIX = "bathymetry";
    public static final float H_ACCURACY = 50f;
    public static final float H_ACCURACY_2 = 25f;

    /**
     * Name of the back stack entry on top, or "sail" when only the map is shown; the back handler
     * rewrites it after each pop.
     */
    public static String prevTab = "sail";
    public static Fragment contextFragment;
    public static String contextFragmentTag;
    public static Integer contextFragmentPosition;
    /**
     * True between onResume and onPause; the weather job passes it to Refresher.weather.
     */
    public static boolean isVisible = false;
    /**
     * Unopened message notifications, as last counted by countMessages.
     */
    public static int messagesCount = 0;
    /**
     * Trace id, as digits, that a picked logbook photo belongs to; onPhotoPickerEvent forwards it
     * to CropActivity only when it is all digits.
     */
    public static String activeCrop = "";
    public static String rest_error_header = "";
    public static String rest_error_header_no_connection = "";

    public static Map<Integer, String> poiCategories = new HashMap<>();
    public static Map<Integer, String> poiCategories2 = new HashMap<>();
    public static Map<Integer, String> poiCategoriesImages = new HashMap<>();
    public static Map<Integer, String> poiCategoriesImagesBg = new HashMap<>();
    public static Map<Integer, String> boatTypes = new HashMap<>();
    public static Map<Integer, String> boatTypesImages = new HashMap<>();
    public static Map<Integer, Integer> boatTypesColors = new HashMap<>();
    public static Map<Integer, String> buoysImages = new HashMap<>();
    public static Map<Integer, String> signsImages = new HashMap<>();
    public static Map<Integer, String> signsAreasImages = new HashMap<>();
    public static Map<Integer, String> signsAreasPatterns = new HashMap<>();
    public static Map<Integer, String> signAreasTitles = new HashMap<>();
    public static Map<Integer, String> userDrivenDataImages = new HashMap<>();
    public static Map<Integer, String> poiFiltersImages = new HashMap<>();
    public static Map<Integer, String> usersFiltersImages = new HashMap<>();
    public static Map<Integer, String> eventsFiltersImages = new HashMap<>();
    public static Map<Integer, String> promoCategoriesImages = new HashMap<>();
    public static Map<Integer, int[]> sunriseSunsetTimes = new HashMap<>();
    public static Map<String, String> weatherDescriptions = new HashMap<>();
    public static int regattaRaceColor, traceYellow, emergencyColor;

    // last run of each timer (null: run on the next tick) and its interval in seconds
    public static Map<String, Date> timers = new HashMap<>();
    /**
     * Seconds between runs for each job name; the tick loops over these keys, so a job only runs
     * once it has an entry here.
     */
    static Map<String, Integer> intervals = new HashMap<>();

    SharedPreferences sharedPreferences;
    /**
     * Bound to the main looper, so every job start and every access to timers from the tick
     * happens on the UI thread.
     */
    Handler timersHandler = new Handler(Looper.getMainLooper());
    Runnable timersRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        Realm.init(this);
        // Realm gets schema version 5 with MyRealmMigration as the default configuration, so later
        // Realm.getDefaultInstance calls, as in countMessages, open the store with it.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(5)
                .migration(new MyRealmMigration())
                .build());

        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        // An absent token reads as the empty string, the same value logout stores to mean signed
        // out.
        RestClient.setToken(sharedPreferences.getString("token", ""));
        loadTables();
        // Fragments restored from savedInstanceState are created in here, so Realm and the tables come first.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Only on a fresh start; after recreation the FragmentManager restores the map and any
        // stacked screens itself, and a second add would put another map on top.
        if (savedInstanceState == null) {
            prevTab = "sail";
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, new MapFragment(), "sail")
                    .commit();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                if (count > 0) {
                    fm.popBackStack();
                    // popBackStack is asynchronous, so the stack still holds the top entry here
                    // and index count - 2 is the one that will be on top: with three entries,
                    // index 1 becomes the new tab, and with one entry only the map is left, so
                    // prevTab becomes "sail".
                    prevTab = count > 1 ? fm.getBackStackEntryAt(count - 2).getName() : "sail";
                } else {
                    // With nothing stacked, back asks before closing the app instead of finishing
                    // at once.
                    new ConfirmBottomSheetDialogFragment(getString(R.string.app_close_question), 0, 0,
                            ConfirmBottomSheetDialogFragment.APP_CLOSE).show(fm, "ConfirmBottomSheetDialogFragment");
                }
            }
        });

        // Registered here and unregistered in onDestroy, so events are handled even while the
        // activity is paused.
        EventBus.getDefault().register(this);
        startTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the tick; without it the runnable would keep posting itself on the main looper
        // after the activity is gone.
        timersHandler.removeCallbacks(timersRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fills the static tables from resources; they must stand before MapFragment.onCreate reads them.
     */
    void loadTables() {
        Resources r = getResources();
        int[] poiIds = r.getIntArray(R.array.poi_categories_ids);
        String[] poiNames = r.getStringArray(R.array.poi_categories_names);
        // Ids and names are parallel arrays paired by index; the loop stops at the shorter one, so
        // extra entries in either are dropped.
        for (int i = 0; i < poiIds.length && i < poiNames.length; i++) {
            poiCategories.put(poiIds[i], poiNames[i]);
        }
        poiCategories2 = table(R.array.poi_categories_names_2);
        poiCategoriesImages = table(R.array.poi_categories_images);
        poiCategoriesImagesBg = table(R.array.poi_categories_images_bg);
        boatTypes = table(R.array.boat_types);
        boatTypesImages = table(R.array.boat_types_images);
        for (Map.Entry<Integer, String> color : table(R.array.boat_types_colors).entrySet()) {
            // Colors arrive as strings and are parsed once here; Color.parseColor throws on a
            // value it cannot read.
            boatTypesColors.put(color.getKey(), Color.parseColor(color.getValue()));
        }
        buoysImages = table(R.array.buoys_images);
        signsImages = table(R.array.signs_images);
        signsAreasImages = table(R.array.signs_areas_images);
        signsAreasPatterns = table(R.array.signs_areas_patterns);
        signAreasTitles = table(R.array.sign_areas_titles);
        userDrivenDataImages = table(R.array.user_driven_data_images);
        poiFiltersImages = table(R.array.poi_filters_images);
        usersFiltersImages = table(R.array.users_filters_images);
        eventsFiltersImages = table(R.array.events_filters_images);
        promoCategoriesImages = table(R.array.promo_categories_images);
        for (String item : r.getStringArray(R.array.sunrise_sunset_times)) {
            // Each item holds three colon-separated numbers: the key, then the two values stored
            // as the int pair; an item with fewer parts throws.
            String[] parts = item.split(":");
            sunriseSunsetTimes.put(Integer.parseInt(parts[0]), new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
        }
        regattaRaceColor = getColor(R.color.regattaRace);
        traceYellow = getColor(R.color.traceYellow);
        emergencyColor = getColor(R.color.emergency);
        rest_error_header = getString(R.string.rest_error_header);
        rest_error_header_no_connection = getString(R.string.rest_error_header_no_connection);
        // Runs last; the same method reloads the descriptions when a
        // SetWeatherDescriptionsCallback arrives.
        setWeatherDescriptions();
    }

    /**
     * Reads a string-array of "key:value" items into a map keyed by the number before the colon.
     */
    Map<Integer, String> table(int arrayId) {
        Map<Integer, String> map = new HashMap<>();
        for (String item : getResources().getStringArray(arrayId)) {
            // Splits at the first colon only, so a value may hold colons itself: "7:a:b" maps 7 to
            // "a:b". An item without a colon or with a non-numeric key throws; a repeated key
            // keeps the last value.
            int colon = item.indexOf(':');
            map.put(Integer.parseInt(item.substring(0, colon)), item.substring(colon + 1));
        }
        return map;
    }

    void setWeatherDescriptions() {
        for (String item : getResources().getStringArray(R.array.weather_descriptions)) {
            // Same split at the first colon, but the key stays a string; entries are put over the
            // existing map, so a reload replaces values key by key and keeps keys that are no
            // longer listed.
            int colon = item.indexOf(':');
            weatherDescriptions.put(item.substring(0, colon), item.substring(colon + 1));
        }
    }

    // region timers

    void startTimers() {
        // The location and emergency intervals are read from Sailing once, when the timers start;
        // later values reach the loop only through updateTimerInterval.
        intervals.put("location", Sailing.getInstance().locationsInterval);
        intervals.put("messages", 30);
        intervals.put("notifications", 60);
        intervals.put("userDrivenData", 60);
        intervals.put("regattas", 60);
        intervals.put("emergency", Sailing.getInstance().emergencyLocationInterval);
        intervals.put("weather", 600);
        intervals.put("purchases", 600);
        intervals.put("waterObjects", 3600);
        intervals.put("mapUpdate", 3600);
        // uploads open trips and the lines of trips that got their server id after the last run
        intervals.put("traces", 60);

        timersRunnable = new Runnable() {
            @Override
            public void run() {
                for (String name : intervals.keySet()) {
                    // A job is stamped with the current time before it runs, so code reporting on
                    // it can clear the stamp with callbackBad to retry on the next tick, or
                    // restamp it with callbackFine when it ends.
                    if (isDue(name)) {
                        timers.put(name, new Date());
                        runTimer(name);
                    }
                }
                // Re-posts itself, so jobs are checked about once a second; a job therefore starts
                // up to roughly a second after its interval ends.
                timersHandler.postDelayed(this, 1000);
            }
        };
        timersHandler.post(timersRunnable);
    }

    boolean isDue(String name) {
        Date last = timers.get(name);
        // A job is due when it never ran or its interval has fully passed: with a 60-second
        // interval and the last run 59.5 s ago, 59500 is below 60000 and it waits one more tick.
        // The multiplication is done in long, so large second counts cannot overflow int.
        return last == null || new Date().getTime() - last.getTime() >= intervals.get(name) * 1000L;
    }

    void runTimer(String name) {
        // A name in intervals with no case here is stamped on each run and does nothing.
        switch (name) {
            case "location":
                // The location job makes two Refresher calls in a row.
                Refresher.location();
                Refresher.locations(true);
                break;
            case "messages":
                Refresher.messages(sharedPreferences, true);
                break;
            case "notifications":
                Refresher.notifications(sharedPreferences, true);
                break;
            case "userDrivenData":
                Refresher.userDrivenData(true);
                break;
            case "regattas":
                Refresher.regattas(sharedPreferences, true);
                break;
            case "emergency":
                Refresher.emergencyCalls(sharedPreferences);
                break;
            case "weather":
                Refresher.weather(isVisible);
                break;
            case "purchases":
                Refresher.purchases(sharedPreferences, true);
                break;
            case "waterObjects":
                Refresher.waterObjectsUpdate(sharedPreferences, true);
                break;
            case "mapUpdate":
                Refresher.mapUpdate(sharedPreferences, true);
                break;
            case "traces":
                Refresher.traces(sharedPreferences);
                break;
        }
    }

    /**
     * Sets when a timer last ran; null runs it on the next tick.
     */
    public static void updateTimerDate(String name, Date date) {
        timers.put(name, date);
    }

    public static void updateTimerInterval(String name, int seconds) {
        // Takes effect from the next tick; a new, shorter interval can make the job due at once.
        intervals.put(name, seconds);
    }

    public static void callbackFine(String name) {
        // Marks the job as just run, pushing its next run a full interval away.
        timers.put(name, new Date());
    }

    public static void callbackBad(String name) {
        // Clears the last-run time, so the next tick runs the job again.
        timers.put(name, null);
    }

    // endregion

    // region eventbus-callbacks

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(LogoutEvent event) {
        logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionExpiredEvent(SessionExpiredEvent event) {
        logout();
    }

    void logout() {
        // Both logout events can arrive together; once finish has been called, a second pass does
        // nothing.
        if (isFinishing()) return;
        // The server is told of the logout only when a token is held, and its answer is ignored;
        // the local token is dropped right after without waiting.
        if (!RestClient.token.equals("")) {
            RequestParams params = new RequestParams();
            params.put("token", RestClient.token);
            RestClient.post("logout", params, new JsonHttpResponseHandler());
        }
        RestClient.setToken("");
        sharedPreferences.edit().remove("token").remove("name").apply();

        Intent intent = new Intent(this, LoginActivity.class);
        // The flags clear the task, so back from the login screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeepScreenOnEvent(KeepScreenOnEvent event) {
        Intent intent = new Intent(this, ForegroundService.class);
        // Turning the screen flag on starts ForegroundService in the foreground; turning it off
        // sends the stop action through a plain startService call.
        if (event.on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            intent.setAction("startforeground");
            startForegroundService(intent);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            intent.setAction("stopforeground");
            startService(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppCloseCallback(AppCloseCallback event) {
        finishAffinity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppExpiredCallback(AppExpiredCallback event) {
        finishAffinity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowNotificationsEvent(ShowNotificationsEvent event) {
        countMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationMessageOpenEvent(NotificationMessageOpenEvent event) {
        countMessages();
    }

    /**
     * Counts the message notifications (type 3) not opened yet.
     */
    void countMessages() {
        // Opens and closes its own Realm instance on the main thread; only the count is kept.
        Realm realm = Realm.getDefaultInstance();
        messagesCount = realm.where(RMNotification.class)
                .equalTo("type", 3)
                .equalTo("clicked", false)
                .findAll().size();
        realm.close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetWeatherDescriptionsCallback(SetWeatherDescriptionsCallback event) {
        setWeatherDescriptions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoPickerEvent(PhotoPickerEvent event) {
        // Only picks made from the logbook photo sheet go to cropping; other tags are ignored
        // here.
        if (event.fragmentTag.equals(LogbookImageBottomSheetDialogFragment.TAG)) {
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra("imagePath", event.uri.toString());
            intent.putExtra("tag", event.fragmentTag);
            // The pattern needs at least one digit, so an empty activeCrop sends no id; a digit
            // run beyond int range makes parseInt throw.
            if (activeCrop.matches("\\d+")) {
                intent.putExtra("id", Integer.parseInt(activeCrop));
            }
            startActivity(intent);
        }
    }

    // endregion
}
