/*
 * Shows the weather for the current sailing location in a themed bottom sheet: current conditions,
 * a sun strip with a marker for now, and hourly charts for temperature, wind and clouds with
 * precipitation. getDataRest either reuses the data cached in the Weather singleton or requests
 * new data for the location held by Sailing. A successful response fills Weather.currentWeather
 * and forecastHourly, after which showWeather fills the current-condition views from the hourly
 * entry nearest to now, and showCharts rebuilds every chart and label row from the same hourly
 * list. Loader and error overlays swap visibility with the scroll view. Pull-to-refresh and the
 * error button force a new request, and an EventBus event received while started redraws. All
 * views are bound in onCreateView, which must run before any of the display methods.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.callbacks.SetWeatherDescriptionsCallback;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Weather;
import mobi.vallefen.models.objects.WeatherData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom-sheet dialog that also acts as the listener for its own SwipeRefreshLayout, so a pull
 * gesture lands in onRefresh and forces a reload.
 */
public class WeatherFragment extends BottomSheetDialogFragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Tag string for fragment transactions or logging; nothing in this class reads it.
     */
    public static final String TAG = "WeatherFragment";
    /**
     * Error overlay, shown in place of the scroll view by setErrorView; onCreateView sizes it to
     * the sheet height minus a 60dp header.
     */
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    /**
     * Loading overlay, shown only while a weather request is in flight (see toggleLoader).
     */
    ConstraintLayout loaderConstraintLayout;
    public TextView precipitationUnitTextView;
    /**
     * Groups forecast hours by their Date value: each distinct hourly date maps to the hours
     * belonging to it, in list order. setDates clears and rebuilds it on every call, and each
     * list's size sets how wide that day's label is.
     */
    Map<Date, ArrayList<Integer>> dates = new HashMap<>();
    /**
     * Distinct hourly dates in order of first appearance. Index i here is the same day as index i
     * in the three day-label lists below, and setDates relies on that to pair each label with its
     * hours.
     */
    ArrayList<Date> datesSort = new ArrayList<>();
    /**
     * One TextView per distinct date for the temperature chart's day row; created in setDates at
     * the same time a date is added to datesSort, so the sizes always match.
     */
    public ArrayList<TextView> daysTemperatureLabels = new ArrayList<>();
    public ArrayList<TextView> daysWindLabels = new ArrayList<>();
    public ArrayList<TextView> daysCloudLabels = new ArrayList<>();
    public CoordinatorLayout weatherCoordinatorLayout;
    public View rootView;
    /**
     * Wraps the activity in R.style.AppTheme, so views inflated through localInflater take the app
     * theme even though they are hosted in a bottom-sheet dialog.
     */
    public Context contextThemeWrapper;
    private Button closeButton;
    public LayoutInflater localInflater;
    public ImageView actualImageView;
    public TextView actualCityTextView;
    public TextView temperatureTextView;
    public RelativeLayout fullDayRelativeLayout;
    public RelativeLayout dayRelativeLayout;
    public RelativeLayout nowRelativeLayout;
    public ConstraintLayout sunConstraintLayout;
    public TextView sunriseTextView;
    public TextView sunriseLabelTextView;
    public TextView sundownTextView;
    public TextView sundownLabelTextView;
    public TextView weatherDescriptionTextView;
    public TextView precipitationValueTextView;
    public TextView humidityValueTextView;
    public TextView windValueTextView;
    public TextView windUnitTextView;
    public ImageView windDirImageView;
    public TextView humidityUnitTextView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ScrollView weatherScrollView;
    public LineChart temperatureLineChart;
    public BarChart windBarChart;
    public CombinedChart cloudCombinedChart;
    public LinearLayout temperatureDayLinearLayout;
    public LinearLayout temperatureHourLinearLayout;
    public LinearLayout windDayLinearLayout;
    public LinearLayout windHourLinearLayout;
    public LinearLayout cloudHourLinearLayout;
    public LinearLayout cloudDayLinearLayout;
    public LinearLayout windDirLinearLayout;
    /**
     * The wind arrow bitmap, taken from windDirImageView's drawable the first time a direction is
     * shown and then reused, so every redraw rotates the same source bitmap instead of whatever
     * drawable the view holds by then.
     */
    private Bitmap windDirBitmap;

    // region basic-callbacks

    public WeatherFragment() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView; only registers the fragment as taking part in the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment contributes options-menu items; no menu callbacks are
        // overridden in this class.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the sheet through the themed inflater, binds every view field used later, and sizes
     * the error overlay. The return value becomes the fragment's view, and onViewCreated then
     * starts loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // to be used with bottom-sheets
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Cloning the inflater with the themed context is what applies AppTheme; inflating through
        // the original inflater would use the dialog's context instead.
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_weather, container, false);

        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does not dismiss the sheet itself; it posts a
                // NavigateBackCallback on the default EventBus so that whichever subscriber
                // handles it performs the navigation.
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        weatherCoordinatorLayout = rootView.findViewById(R.id.weatherCoordinatorLayout);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-down gestures on the sheet call this fragment's onRefresh, which forces a fresh
        // request.
        swipeRefreshLayout.setOnRefreshListener(this);

        weatherScrollView = rootView.findViewById(R.id.weatherScrollView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        actualImageView = rootView.findViewById(R.id.actualImageView);

        weatherDescriptionTextView = rootView.findViewById(R.id.weatherDescriptionTextView);
        actualCityTextView = rootView.findViewById(R.id.actualCityTextView);
        temperatureTextView = rootView.findViewById(R.id.temperatureTextView);
        sunriseLabelTextView = rootView.findViewById(R.id.sunriseLabelTextView);
        sunriseTextView = rootView.findViewById(R.id.sunriseTextView);
        sundownLabelTextView = rootView.findViewById(R.id.sundownLabelTextView);
        sundownTextView = rootView.findViewById(R.id.sundownTextView);
        precipitationValueTextView = rootView.findViewById(R.id.precipitationValueTextView);
        humidityValueTextView = rootView.findViewById(R.id.humidityValueTextView);
        windValueTextView = rootView.findViewById(R.id.windValueTextView);
        windDirImageView = rootView.findViewById(R.id.windDirImageView);

        humidityUnitTextView = rootView.findViewById(R.id.humidityUnitTextView);
        precipitationUnitTextView = rootView.findViewById(R.id.precipitationUnitTextView);
        windUnitTextView = rootView.findViewById(R.id.windUnitTextView);

        temperatureLineChart = rootView.findViewById(R.id.temperatureLineChart);
        windBarChart = rootView.findViewById(R.id.windBarChart);
        cloudCombinedChart = rootView.findViewById(R.id.cloudCombinedChart);

        temperatureDayLinearLayout = rootView.findViewById(R.id.temperatureDayLinearLayout);
        temperatureHourLinearLayout = rootView.findViewById(R.id.temperatureHourLinearLayout);
        windDayLinearLayout = rootView.findViewById(R.id.windDayLinearLayout);
        windHourLinearLayout = rootView.findViewById(R.id.windHourLinearLayout);
        cloudHourLinearLayout = rootView.findViewById(R.id.cloudHourLinearLayout);
        cloudDayLinearLayout = rootView.findViewById(R.id.cloudDayLinearLayout);
        windDirLinearLayout = rootView.findViewById(R.id.windDirLinearLayout);
        fullDayRelativeLayout = rootView.findViewById(R.id.fullDayRelativeLayout);
        dayRelativeLayout = rootView.findViewById(R.id.dayRelativeLayout);
        nowRelativeLayout = rootView.findViewById(R.id.nowRelativeLayout);

        sunConstraintLayout = rootView.findViewById(R.id.sunConstraintLayout);

        // Clears any placeholder children from the label rows so that setDates is the only thing
        // that ever fills them.
        temperatureDayLinearLayout.removeAllViews();
        temperatureHourLinearLayout.removeAllViews();
        windDayLinearLayout.removeAllViews();
        windHourLinearLayout.removeAllViews();
        cloudHourLinearLayout.removeAllViews();
        cloudDayLinearLayout.removeAllViews();

        // The error overlay is a direct child of the CoordinatorLayout, so its params are cast to
        // CoordinatorLayout.LayoutParams to change height and margins.
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();

        // bottom-sheet window height
        int wHeight = Pop.getWindowHeight(getContext());

        // Example: a 2000 px window at density 3 gives 60dp = 180 px, so the overlay becomes 1820
        // px tall and starts 180 px down, just below the header.
        if (coordinatorLayoutParams != null) {

            // set height - header : 60dp
            coordinatorLayoutParams.height = wHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());

            // The same 60dp is converted again here to serve as the top margin, keeping the
            // overlay's height and offset equal to the header size.
            DisplayMetrics display = getResources().getDisplayMetrics();
            int px = Pop.dpToPx(60, display);

            coordinatorLayoutParams.setMargins(0, px, 0, 0);

        }

        // Re-applying the params makes the new height and margin take effect on the next layout
        // pass.
        errorConstraintLayout.setLayoutParams(coordinatorLayoutParams);

        return rootView;
    }

    /**
     * Loading starts only after onCreateView has bound every view, because getDataRest and the
     * display methods touch those fields immediately.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passing false lets getDataRest reuse the cached weather when it is already present, so
        // reopening the sheet does not always hit the network.
        getDataRest(false);
        super.onViewCreated(view, savedInstanceState);
    }

    // endregion

    // region REST

    public void getDataRest(boolean forceUpdate) {

        // hide prev. error
        setErrorView(false, false);

        // hide prev. refresh
        toggleRefresh(false);

        // A request is made when currentWeather is null, when forecastHourly is empty, or when
        // forceUpdate is set; otherwise the else branch draws from the cached values.
        if (Weather.getInstance().currentWeather == null || Weather.getInstance().forecastHourly.size() == 0 || forceUpdate) {

            RequestParams params = new RequestParams();

            // Without a known location no request is possible, so the no-location variant of the
            // error view is shown instead.
            if (Sailing.getInstance().currentLocation != null) {

                // The query uses latitude as "x" and longitude as "y"; whoever changes the
                // endpoint must keep that mapping.
                params.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
                params.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));

                // The handler methods below come from the loopj async client, which calls them
                // back after the request, so the views they touch must still be bound at that
                // time.
                RestClient.get("weather", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        // Only a 200 status is parsed. For any other success status nothing is
                        // shown and only the loader is hidden below.
                        if (statusCode == 200) {

                            try {

                                // The body carries a boolean "result"; false means the server
                                // refused the request and the generic error view is shown. A
                                // missing key throws JSONException, handled by the catch below.
                                if (response.getBoolean("result")) {

                                    Gson gson = new Gson();

                                    // Both cache slots are reset before parsing, so a response
                                    // that lacks one of the sections leaves an empty WeatherData
                                    // or an empty hourly list, not stale data.
                                    Weather.getInstance().currentWeather = new WeatherData();
                                    Weather.getInstance().forecastHourly.clear();

                                    JSONObject data = response.getJSONObject("weather");

                                    // The day section sits under key "1"; only its first element
                                    // is used as the current weather.
                                    if (data.has("1")) {

                                        JSONArray days = data.getJSONArray("1");

                                        // Gson maps the whole first object onto WeatherData; the
                                        // six fields below are then passed again, as raw strings,
                                        // to WeatherData's setters.
                                        Weather.getInstance().currentWeather = gson.fromJson(String.valueOf(days.get(0)), WeatherData.class);

                                        JSONObject day = days.getJSONObject(0);

                                        // getString throws JSONException if any of these keys is
                                        // absent, which aborts the parse and shows the error view.
                                        Weather.getInstance().currentWeather.setWind(day.getString("wind"));
                                        Weather.getInstance().currentWeather.setTemperature(day.getString("temperature"));
                                        Weather.getInstance().currentWeather.setTemperatureLow(day.getString("temperatureLow"));
                                        Weather.getInstance().currentWeather.setRain(day.getString("rain"));
                                        Weather.getInstance().currentWeather.setSnow(day.getString("snow"));
                                        Weather.getInstance().currentWeather.setDate(day.getString("date"));

                                    }

                                    // The hourly section sits under key "3"; each element becomes
                                    // one forecastHourly entry, kept in response order, which is
                                    // also the x order of every chart.
                                    if (data.has("3")) {

                                        JSONArray hours = data.getJSONArray("3");

                                        for (int i = 0; i < hours.length(); i++) {

                                            JSONObject hour = hours.getJSONObject(i);
                                            // Each hourly element goes through the same two steps
                                            // as the day entry: a Gson mapping, then the same six
                                            // string fields handed to the setters.
                                            WeatherData hourlyE = gson.fromJson(String.valueOf(hour), WeatherData.class);

                                            hourlyE.setWind(hour.getString("wind"));
                                            hourlyE.setTemperature(hour.getString("temperature"));
                                            hourlyE.setTemperatureLow(hour.getString("temperatureLow"));
                                            hourlyE.setRain(hour.getString("rain"));
                                            hourlyE.setSnow(hour.getString("snow"));
                                            hourlyE.setDate(hour.getString("date"));

                                            Weather.getInstance().forecastHourly.add(hourlyE);

                                        }

                                    }

                                    // The update time is stored on the singleton next to the data
                                    // it describes.
                                    Weather.getInstance().lastUpdate = new Date();

                                    // Only showWeather is called here; it calls showCharts itself
                                    // when it has both a current entry and an hourly entry to
                                    // show.
                                    showWeather();

                                } else {

                                    // rest-refuse result
                                    setErrorView(true, false);

                                }

                            } catch (JSONException e) {

                                // A JSON error anywhere in the parse drops to here. The cache may
                                // already have been reset or partly filled by then.
                                e.printStackTrace();

                                // can't read rest-result
                                setErrorView(true, false);

                            }

                        }

                        // Reached on every success status, including non-200 ones, so the loader
                        // never stays visible after a successful callback.
                        toggleLoader(false);

                    }

                    // Called by the client when the request begins; the scroll view is hidden and
                    // the loader shown until a success or failure callback runs.
                    @Override
                    public void onStart() {
                        toggleLoader(true);
                    }

                    // The client calls the failure overload that matches the body type (plain
                    // string, JSON object or JSON array); each overload does the same thing: hide
                    // the loader and show the generic error.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        toggleLoader(false);

                        // rest-refuse result
                        setErrorView(true, false);

                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        toggleLoader(false);

                        // rest-refuse result
                        setErrorView(true, false);

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        toggleLoader(false);

                        // rest-refuse result
                        setErrorView(true, false);

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                });

            } else {

                // no location
                setErrorView(true, true);

            }

        } else {

            // Cache path: no request is made, so the loader is hidden and the views and charts are
            // drawn straight from the Weather singleton.
            toggleLoader(false);
            showWeather();
            showCharts();

        }

    }

    /**
     * Switches between the content scroll view and the loading overlay. INVISIBLE keeps the scroll
     * view's layout space while loading, whereas the loader is removed from layout with GONE.
     */
    public void toggleLoader(boolean show) {
        if (show) {
            weatherScrollView.setVisibility(View.INVISIBLE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            weatherScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the error overlay. noLocation picks between the "no data" string resource and
     * MainActivity.rest_error_header, and the refresh button is wired only while the overlay is
     * visible.
     */
    public void setErrorView(boolean show, boolean noLocation) {
        if (show) {

            if (noLocation) {
                // Used only from getDataRest when Sailing has no current location.
                errorHeaderTextView.setText(getString(R.string.map_weather_no_data_2));
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }

            weatherScrollView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            // The retry listener forces a request, bypassing the cache that may have led to the
            // same failure.
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDataRest(true);
                }
            });

        } else {

            // Hiding the error also makes the scroll view visible again; getDataRest calls this
            // first on every load, so a previous error never stays on screen during a new attempt.
            weatherScrollView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);

            // The listener is removed while hidden, so the invisible button cannot trigger a
            // request.
            errorRefreshButton.setOnClickListener(null);

        }
    }

    // endregion

    // region show-weather

    public void showWeather() {

        // Does nothing when the fragment is detached, because many steps below need the activity
        // for resources, the window size and colors.
        if (getActivity() != null) {

            // find the hourly entry closest to now

            int COMPARE_VALUE = 0;
            // Index of the hourly entry closest to now; it stays 0 when no entry has a date.
            int WEATHER_ID = 0;

            // Example: entries for 12:00, 15:00 and 18:00 with the time now 14:10. The differences
            // are 130, 50 and 230 minutes, so index 1 (15:00) is kept. A tie keeps the earlier
            // entry because only a strictly smaller difference replaces it.
            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {

                Date currentDate = Weather.getInstance().forecastHourly.get(i).date;

                if (currentDate != null) {

                    Calendar c = Calendar.getInstance();
                    c.setTime(currentDate);
                    // The entry's moment is its date plus its hour field, so the date is expected
                    // to hold the start of that day.
                    c.add(Calendar.HOUR, Weather.getInstance().forecastHourly.get(i).hour);

                    currentDate = c.getTime();

                    if (i == 0) {

                        COMPARE_VALUE = Math.abs((int) (currentDate.getTime() - (new Date()).getTime()));
                        WEATHER_ID = i;

                    } else {

                        if (COMPARE_VALUE > Math.abs((int) (currentDate.getTime() - (new Date()).getTime()))) {

                            COMPARE_VALUE = Math.abs((int) (currentDate.getTime() - (new Date()).getTime()));
                            WEATHER_ID = i;

                        }

                    }

                }
            }

            // Filling needs both the day entry and an hourly entry at WEATHER_ID; otherwise the
            // else branch shows dash placeholders.
            if (Weather.getInstance().currentWeather != null && Weather.getInstance().forecastHourly.size() > WEATHER_ID) {

                WeatherData weatherDay = Weather.getInstance().currentWeather;
                WeatherData weatherHour = Weather.getInstance().forecastHourly.get(WEATHER_ID);

                actualImageView.setVisibility(View.VISIBLE);
                humidityUnitTextView.setVisibility(View.VISIBLE);

                // show actual description
                if (weatherDay.description != null) {
                    if (!weatherDay.description.equals("")) {

                        // Descriptions are looked up as "weather_" plus the description with
                        // spaces turned into underscores, e.g. "light rain" becomes
                        // "weather_light_rain". A missing key leaves the previous text in place.
                        if (MainActivity.weatherDescriptions.containsKey("weather_" + weatherDay.description.replace(" ", "_"))) {

                            String weatherDescription = MainActivity.weatherDescriptions.get("weather_" + weatherDay.description.replace(" ", "_"));
                            weatherDescription = Pop.capitalize(weatherDescription);

                            weatherDescriptionTextView.setText(weatherDescription);

                        }

                    }
                }

                // The screen width is the full length of the 24-hour strip: 1440 minutes span
                // windowWidth pixels.
                Point windowPoint = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(windowPoint);

                int windowWidth = windowPoint.x;

                // Sunrise and sunset are treated as seconds from midnight. Example: sunrise 21600
                // (6:00), sunset 72000 (20:00), width 1080: left = 360*1080/1440 = 270 px, width =
                // 840*1080/1440 = 630 px.
                if (weatherDay.sunrise != null && weatherDay.sunset != null) {

                    Integer mleft = ((weatherDay.sunrise / 60) * windowWidth) / 1440;
                    // Integer division truncates at each step, so leftover seconds and fractions
                    // of a pixel are dropped.
                    Integer mwidth = ((Integer) ((weatherDay.sunset - weatherDay.sunrise) / 60) * windowWidth) / 1440;

                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) dayRelativeLayout.getLayoutParams();

                    rp.leftMargin = mleft;
                    rp.width = mwidth;

                    dayRelativeLayout.setLayoutParams(rp);

                }

                // The now marker uses the same minutes-to-pixels scale. Example: 14:30 is 870
                // minutes, and 1080*870/1440 = 652 px after truncation.
                Calendar actualDate = Calendar.getInstance();
                int actualStartTime = Integer.parseInt(Names.HOUR_FORMAT.format(actualDate.getTime())) * 60;
                actualStartTime += Integer.parseInt(Names.MINUTE_FORMAT.format(actualDate.getTime()));

                Integer nmleft = (windowWidth * actualStartTime) / 1440;

                RelativeLayout.LayoutParams rnp = (RelativeLayout.LayoutParams) nowRelativeLayout.getLayoutParams();

                // Set, not added, so a redraw (refresh, new descriptions) keeps the marker at now.
                rnp.leftMargin = nmleft;
                nowRelativeLayout.setLayoutParams(rnp);

                // The icon of the chosen hour is downloaded once and cached on that hourly entry;
                // later redraws reuse the bitmap without a request.
                if (weatherHour.image2 == null) {

                    RequestParams params = new RequestParams();

                    // The index is copied into a final local so the callback stores the bitmap on
                    // the entry that was chosen when the request started.
                    final int finalI = WEATHER_ID;
                    // The request URL is the entry's image2Url with "@2x.png" appended.
                    RestClient.getFromUrl(weatherHour.image2Url + "@2x.png", params, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final byte[] binaryData) {

                            // decodeByteArray returns null for bytes it cannot decode; that null
                            // would then be cached and shown.
                            Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);

                            Weather.getInstance().forecastHourly.get(finalI).image2 = bmp;
                            actualImageView.setImageBitmap(bmp);
                        }

                        // A failed download leaves the image view with whatever it already showed,
                        // and image2 stays null so the next showWeather tries again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        }

                    });

                } else {

                    actualImageView.setImageBitmap(weatherHour.image2);

                }

                // The temperature is rounded to a whole number; a missing value shows "-" followed
                // by the same degree suffix.
                String temperatureLabel = (weatherHour.temperature != null ? Integer.toString((int) Math.round(weatherHour.temperature)) : "-") + getActivity().getString(R.string.weather_temperature_c);
                temperatureTextView.setText(temperatureLabel);

                if (weatherHour.humidity != null) {

                    String humidityValue = Integer.toString(weatherHour.humidity);
                    humidityValueTextView.setText(humidityValue);

                } else {

                    // A missing humidity is shown as "0", not as a dash.
                    humidityValueTextView.setText("0");

                }

                if (weatherHour.wind != null) {

                    windUnitTextView.setVisibility(View.VISIBLE);
                    windDirImageView.setVisibility(View.VISIBLE);

                    // Wind is shown with Double.toString, so 5.0 appears as "5.0", not "5".
                    String windValue = Double.toString(weatherHour.wind);
                    windValueTextView.setText(windValue);

                    // rotating wind dir
                    if (weatherHour.windDirection != null) {

                        // Bitmap - to only rotate image
                        if (windDirBitmap == null) {
                            // The cast assumes the image view's first drawable is a
                            // BitmapDrawable, which is why the bitmap is taken once and kept in
                            // windDirBitmap.
                            windDirBitmap = ((BitmapDrawable) windDirImageView.getDrawable()).getBitmap();
                        }
                        Bitmap ic = windDirBitmap;

                        // Pop.getRotateDrawable needs the activity's resources; without an
                        // attached activity the arrow is hidden instead.
                        if (getActivity() != null && getContext() != null) {

                            Drawable drawable = Pop.getRotateDrawable(ic, weatherHour.windDirection, getActivity().getResources());
                            windDirImageView.setImageDrawable(drawable);

                        } else {
                            windDirImageView.setVisibility(View.GONE);
                        }

                    } else {

                        windDirImageView.setVisibility(View.GONE);

                    }

                } else {

                    windValueTextView.setText(getActivity().getString(R.string.common_lack));
                    windUnitTextView.setVisibility(View.GONE);
                    windDirImageView.setVisibility(View.GONE);

                }

                // Precipitation is rain plus snow with nulls counted as zero. Example: rain 3 and
                // snow 2 give 5, shown as "0.5" after the division by ten.
                Double totalRain = 0.0;

                if (weatherHour.rain != null) {
                    totalRain += weatherHour.rain;
                }
                if (weatherHour.snow != null) {
                    totalRain += weatherHour.snow;
                }

                if (totalRain > 0.0) {

                    precipitationUnitTextView.setVisibility(View.VISIBLE);
                    // Locale.ENGLISH fixes the decimal point as "." whatever the device locale is.
                    precipitationValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", (totalRain / 10)));

                } else {
                    precipitationValueTextView.setText(getActivity().getString(R.string.common_lack));
                    precipitationUnitTextView.setVisibility(View.GONE);
                }

                // Time of day from seconds: 22500 gives 22500/3600 = 6 hours, 900 seconds left,
                // 900/60 = 15, so "6:15". d1 / 60 is integer division, so spare seconds are cut
                // off before Math.round sees them.
                if (weatherDay.sunrise != null) {

                    sunriseLabelTextView.setVisibility(View.VISIBLE);

                    int ihour = (weatherDay.sunrise / 60) / 60;

                    int d1 = weatherDay.sunrise - (ihour * 60 * 60);
                    int minutes = Math.round(d1 / 60);

                    // Minutes under ten get a leading zero ("6:05"); hours never do.
                    String c = Integer.toString(ihour) + ":" + (minutes < 10 ? "0" : "") + Integer.toString(minutes);
                    sunriseTextView.setText(c);

                }else{
                    sunriseLabelTextView.setVisibility(View.GONE);
                }

                if (weatherDay.sunset != null) {

                    sundownLabelTextView.setVisibility(View.VISIBLE);

                    int ihour = (weatherDay.sunset / 60) / 60;

                    int d1 = weatherDay.sunset - (ihour * 60 * 60);
                    int minutes = Math.round(d1 / 60);

                    String c = Integer.toString(ihour) + ":" + (minutes < 10 ? "0" : "") + Integer.toString(minutes);
                    sundownTextView.setText(c);

                }else{
                    sundownLabelTextView.setVisibility(View.GONE);
                }

                // Charts are redrawn together with the current values, so a description event or a
                // refresh also rebuilds them.
                showCharts();

                actualCityTextView.setText(weatherDay.name);

            } else {

                // Placeholder state: the icon and arrow keep their space (INVISIBLE), and every
                // value becomes "-".
                actualImageView.setVisibility(View.INVISIBLE);
                windDirImageView.setVisibility(View.INVISIBLE);

                String temperatureLabel = "-" + getActivity().getString(R.string.weather_temperature_c);
                temperatureTextView.setText(temperatureLabel);


                humidityValueTextView.setText("-");
                humidityUnitTextView.setVisibility(View.INVISIBLE);
                windValueTextView.setText("-");
                windUnitTextView.setVisibility(View.INVISIBLE);
                precipitationValueTextView.setText("-");
                precipitationUnitTextView.setVisibility(View.INVISIBLE);

                sunriseTextView.setText("-");
                sundownTextView.setText("-");

            }
        }
    }

    /**
     * Rebuilds all hourly visuals from forecastHourly. setDates runs last and fills the day and
     * hour label rows that sit beside the charts; the order of the first four does not matter to
     * each other.
     */
    public void showCharts() {

        setTemperatureChart();
        setWindChart();
        setCloudsChart();
        setWindDirections();

        setDates();
    }

    /**
     * Plots the hourly temperature as a filled orange line. The x of each point is its index in
     * forecastHourly, and entries with no temperature are skipped.
     */
    public void setTemperatureChart() {

        if (getActivity() != null) {

            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();

            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).temperature != null) {
                    // Example: entries with temperatures 14.6, null and 16.2 give points at x=0
                    // and x=2, while labels receives only two hour strings.
                    entries.add(new Entry(i, Weather.getInstance().forecastHourly.get(i).temperature.floatValue()));
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                }
            }

            final LineDataSet dataSet = new LineDataSet(entries, getActivity().getString(R.string.weather_temperature_chart)); // add entries to dataset
            LineData lineData = new LineData(dataSet);

            temperatureLineChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // The x value is used as an index into labels; an out-of-range or null label
                    // falls back to ":00".
                    return (labels.size() > value && labels.get((int) value) != null ? labels.get((int) value) + ":00" : ":00");
                }
            });

            dataSet.setDrawValues(true);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Point values are rounded and shown with a degree sign, e.g. 14.6 appears as
                    // "15°".
                    return Math.round(value) + "°";
                }
            });
            dataSet.setValueTextSize(12f);
            dataSet.setValueTextColor(getActivity().getColor(R.color.orange));
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            // The cubic intensity is only used by cubic modes; in LINEAR mode it has no visible
            // effect.
            dataSet.setCubicIntensity(0.2f);
            dataSet.setDrawCircles(true);
            dataSet.setCircleColor(getActivity().getColor(R.color.white));
            dataSet.setCircleRadius(6f);
            dataSet.setCircleHoleRadius(4f);
            dataSet.setCircleHoleColor(getActivity().getColor(R.color.orange));
            dataSet.setLineWidth(1f);
            dataSet.setColor(getActivity().getColor(R.color.orange));
            dataSet.setFillColor(getActivity().getColor(R.color.orange));
            dataSet.setFillAlpha(30);
            dataSet.setDrawFilled(true);

            // Dragging, scaling and highlighting are all disabled, so the chart is a fixed picture
            // aligned with the label rows from setDates.
            temperatureLineChart.setDragEnabled(false);
            temperatureLineChart.setScaleXEnabled(false);
            temperatureLineChart.setScaleYEnabled(false);

            temperatureLineChart.getLegend().setEnabled(false);
            temperatureLineChart.getDescription().setText("");
            temperatureLineChart.getDescription().setEnabled(false);
            temperatureLineChart.getAxisLeft().setDrawGridLines(false);

            temperatureLineChart.getAxisLeft().setEnabled(false);
            temperatureLineChart.getAxisRight().setEnabled(false);

            temperatureLineChart.setExtraOffsets(0, 0, 0, 0);
            temperatureLineChart.setPadding(0, 0, 0, 0);

            // One grid position per label. The chart's own axis labels are hidden below, because
            // the hour row built by setDates shows them instead.
            temperatureLineChart.getXAxis().setLabelCount(labels.size());

            temperatureLineChart.getXAxis().setGridColor(getActivity().getColor(R.color.textAlt));
            temperatureLineChart.getXAxis().setDrawLabels(false);
            temperatureLineChart.getXAxis().setDrawAxisLine(false);

            temperatureLineChart.setHighlightPerTapEnabled(false);
            temperatureLineChart.setHighlightPerDragEnabled(false);

            // setData followed by invalidate makes MPAndroidChart redraw with the new entries.
            temperatureLineChart.setData(lineData); // set data

            // refresh
            temperatureLineChart.invalidate();

        }
    }

    /**
     * Same construction as setTemperatureChart, but bars of hourly wind speed with a vertical
     * gradient fill; entries without wind are skipped and their x stays the list index.
     */
    public void setWindChart() {

        if (getActivity() != null) {

            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();

            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).wind != null) {
                    entries.add(new BarEntry(i, Weather.getInstance().forecastHourly.get(i).wind.floatValue()));
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                }
            }

            BarDataSet dataSet = new BarDataSet(entries, getActivity().getString(R.string.weather_wind_chart_label));
            BarData barData = new BarData(dataSet);

            windBarChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (labels.size() > value && labels.get((int) value) != null ? labels.get((int) value) + ":00" : ":00");
                }
            });

            dataSet.setDrawValues(true);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Bar values keep their float form, so 5 appears as "5.0".
                    return Float.toString(value);
                }
            });
            dataSet.setValueTextSize(12f);
            dataSet.setValueTextColor(getActivity().getColor(R.color.text));

            // The gradient runs from the start color to the end color along each bar.
            dataSet.setGradientColor(getActivity().getColor(R.color.colorWeatherWindStart), getActivity().getColor(R.color.colorWeatherWindEnd));

            windBarChart.setDragEnabled(false);
            windBarChart.setScaleXEnabled(false);
            windBarChart.setScaleYEnabled(false);

            windBarChart.getLegend().setEnabled(false);
            windBarChart.getDescription().setText("");
            windBarChart.getDescription().setEnabled(false);
            windBarChart.getAxisLeft().setDrawGridLines(false);

            windBarChart.getAxisLeft().setEnabled(false);
            windBarChart.getAxisRight().setEnabled(false);

            windBarChart.setExtraOffsets(0, 0, 0, 0);
            windBarChart.setPadding(0, 0, 0, 0);

            windBarChart.getXAxis().setLabelCount(labels.size());

            windBarChart.getXAxis().setGridColor(getActivity().getColor(R.color.textAlt));
            windBarChart.getXAxis().setDrawLabels(false);
            windBarChart.getXAxis().setDrawAxisLine(false);

            windBarChart.setHighlightPerTapEnabled(false);
            windBarChart.setHighlightPerDragEnabled(false);

            windBarChart.setData(barData);
            windBarChart.invalidate();

        }
    }

    /**
     * Combines precipitation bars (rain plus snow) with a smoothed cloud-cover line. Unlike the
     * other two charts, every hourly entry produces a point, so labels line up with x for each
     * index.
     */
    public void setCloudsChart() {

        ArrayList<Entry> lineValues = new ArrayList<>();
        ArrayList<BarEntry> barValues = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        // With an empty hourly list the chart is left untouched, keeping whatever it drew before.
        if (Weather.getInstance().forecastHourly.size() > 0) {

            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {

                // cloud cover line
                if (Weather.getInstance().forecastHourly.get(i).clouds != null) {
                    lineValues.add(new Entry(i, Weather.getInstance().forecastHourly.get(i).clouds.floatValue()));
                } else {
                    // Missing cloud cover is plotted as 0, so the line runs along the axis and
                    // never breaks.
                    lineValues.add(new Entry(i, 0f));
                }

                // precipitation bars: rain + snow
                Double totalRain = 0.0;
                if (Weather.getInstance().forecastHourly.get(i).rain != null) {
                    totalRain += Weather.getInstance().forecastHourly.get(i).rain;
                }
                if (Weather.getInstance().forecastHourly.get(i).snow != null) {
                    totalRain += Weather.getInstance().forecastHourly.get(i).snow;
                }

                // Example: rain 1.2 and snow null give a 1.2 bar; both null give a 0 bar, whose
                // label the value formatter hides.
                barValues.add(new BarEntry(i, totalRain.floatValue()));

                if (Weather.getInstance().forecastHourly.get(i).hour != null) {
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                } else {
                    // A missing hour gets a blank label to keep later labels at their own index.
                    labels.add(" ");
                }

            }

            BarDataSet barDataSet = new BarDataSet(barValues, getString(R.string.weather_cloud_chart_rain_label)); // add entries to dataset
            LineDataSet lineDataSet = new LineDataSet(lineValues, getString(R.string.weather_cloud_chart_cloud_label)); // add entries to dataset

            BarData barData = new BarData(barDataSet);
            LineData lineData = new LineData(lineDataSet);

            CombinedData combinedData = new CombinedData();
            combinedData.setDrawValues(true);

            // CombinedData keeps a single slot per chart type, so one bar set and one line set are
            // added.
            combinedData.setData(barData);
            combinedData.setData(lineData);

            cloudCombinedChart.setData(combinedData);

            // X-axis format
            cloudCombinedChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // The x value indexes labels; anything past the end shows "00".
                    return value < labels.size() ? labels.get((int) value) + ":00" : "00";
                }
            });

            lineDataSet.setDrawValues(false);
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setCubicIntensity(0.1f);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setLineWidth(1f);
            lineDataSet.setColor(getActivity().getColor(R.color.text));
            lineDataSet.setDrawFilled(true);
            // The area under the cloud line is filled with a gradient drawable resource instead of
            // a flat color.
            lineDataSet.setFillDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.style_chart_clouds_gradient));

            barDataSet.setDrawValues(true);
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Zero bars get an empty label, so only hours with precipitation show a
                    // number.
                    return value > 0 ? Float.toString(value) : "";
                }
            });

            barDataSet.setGradientColor(getActivity().getColor(R.color.colorWeatherRainStart), getActivity().getColor(R.color.colorWeatherRainEnd));
            barDataSet.setValueTextSize(12f);
            barDataSet.setValueTextColor(getActivity().getColor(R.color.text));

            cloudCombinedChart.setDragEnabled(false);
            cloudCombinedChart.setScaleXEnabled(false);
            cloudCombinedChart.setScaleYEnabled(false);

            cloudCombinedChart.getLegend().setEnabled(false);
            cloudCombinedChart.getDescription().setText("");
            cloudCombinedChart.getDescription().setEnabled(false);
            cloudCombinedChart.getAxisLeft().setDrawGridLines(false);

            cloudCombinedChart.getAxisLeft().setEnabled(false);
            cloudCombinedChart.getAxisRight().setEnabled(false);

            cloudCombinedChart.setExtraOffsets(0, 0, 0, 0);
            cloudCombinedChart.setPadding(0, 0, 0, 0);

            cloudCombinedChart.getXAxis().setLabelCount(labels.size());

            cloudCombinedChart.getXAxis().setGridColor(getActivity().getColor(R.color.text));
            cloudCombinedChart.getXAxis().setDrawLabels(false);
            cloudCombinedChart.getXAxis().setDrawAxisLine(false);

            cloudCombinedChart.setHighlightPerTapEnabled(false);
            cloudCombinedChart.setHighlightPerDragEnabled(false);

            // The left axis is pinned at 0 so bars and the cloud line always start from the bottom
            // edge.
            cloudCombinedChart.getAxisLeft().setAxisMinimum(0);

            // refresh
            cloudCombinedChart.invalidate();

        }

    }

    /**
     * Builds the day row and the hour row under each of the three charts. Day labels get widths
     * proportional to the number of hours they cover. Hour labels are one 35dp cell per hourly
     * entry.
     */
    public void setDates() {

        // dates, datesSort and the day label lists are rebuilt from the current hourly list on
        // every call. Label views are created once per date.
        dates.clear();
        datesSort.clear();
        daysTemperatureLabels.clear();
        daysWindLabels.clear();
        daysCloudLabels.clear();
        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {

            Date date = Weather.getInstance().forecastHourly.get(i).date;

            // Dates are map keys by their value, so entries carrying equal Date values fall into
            // one group.
            if (dates.get(date) == null) {
                dates.put(date, new ArrayList<Integer>());
            }

            dates.get(date).add(Weather.getInstance().forecastHourly.get(i).hour);

            // A label view is made only when a date is first seen, so datesSort and the three
            // label lists grow together and share indexes.
            if (!datesSort.contains(date)) {

                datesSort.add(date);

                TextView daysTemperatureLabelTextView = new TextView(getContext());
                daysTemperatureLabels.add(daysTemperatureLabelTextView);

                TextView daysWindLabelTextView = new TextView(getContext());
                daysWindLabels.add(daysWindLabelTextView);

                TextView daysCloudLabelTextView = new TextView(getContext());
                daysCloudLabels.add(daysCloudLabelTextView);

            }


        }

        // A 20 px inset on each side is removed from the row width before it is split between the
        // hours.
        final float MLP24 = 20;
        // The width is read from the already laid-out container, so the computed sizes depend on
        // the layout pass having run.
        final int WIDTH = temperatureDayLinearLayout.getWidth() - (int) (MLP24 * 2);

        final int WEATHER_DATA_COUNT = Weather.getInstance().forecastHourly.size();
        // Example: a 1000 px row gives WIDTH 960; with 25 hourly entries each step is 960/24 = 40
        // px. With a single entry the whole width is used, avoiding a division by zero.
        final int WEATHER_DATA_WIDTH = WEATHER_DATA_COUNT > 1 ? WIDTH / (WEATHER_DATA_COUNT - 1) : WIDTH;

        // The rows are emptied before the labels are added, since setDates runs on every redraw.
        temperatureDayLinearLayout.removeAllViews();
        temperatureHourLinearLayout.removeAllViews();
        windDayLinearLayout.removeAllViews();
        windHourLinearLayout.removeAllViews();
        cloudHourLinearLayout.removeAllViews();
        cloudDayLinearLayout.removeAllViews();

        for (int i = 0; i < datesSort.size(); i++) {

            Date d = datesSort.get(i);
            ArrayList<Integer> hours = dates.get(d);

            // dc is used only to get the weekday for labels that are neither today nor tomorrow.
            Calendar dc = Calendar.getInstance();
            dc.setTime(d);

            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);

            // Today and tomorrow are matched by comparing formatted date strings, so the time of
            // day inside the Date does not matter.
            if (Names.SIMPLE_DATE_FORMAT.format(d).equals(Names.SIMPLE_DATE_FORMAT.format(today.getTime()))) {

                String text = getString(R.string.common_today);

                daysTemperatureLabels.get(i).setText(text);
                daysWindLabels.get(i).setText(text);
                daysCloudLabels.get(i).setText(text);

            } else if (Names.SIMPLE_DATE_FORMAT.format(d).equals(Names.SIMPLE_DATE_FORMAT.format(tomorrow.getTime()))) {

                String text = getString(R.string.common_tomorrow);

                daysTemperatureLabels.get(i).setText(text);
                daysWindLabels.get(i).setText(text);
                daysCloudLabels.get(i).setText(text);

            } else {

                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a
                // 0-based day index, with Sunday as 0.
                String text = Names.getDayName2(dc.get(Calendar.DAY_OF_WEEK) - 1, true) + ", " + Names.getNiceDate(d, true, false);

                daysTemperatureLabels.get(i).setText(text);
                daysWindLabels.get(i).setText(text);
                daysCloudLabels.get(i).setText(text);

            }

            // day labels style
            daysTemperatureLabels.get(i).setPadding(10, 0, 0, 0);
            daysWindLabels.get(i).setPadding(10, 0, 0, 0);
            daysCloudLabels.get(i).setPadding(10, 0, 0, 0);

            daysTemperatureLabels.get(i).setTextSize(12f);
            daysWindLabels.get(i).setTextSize(12f);
            daysCloudLabels.get(i).setTextSize(12f);

            daysTemperatureLabels.get(i).setTypeface(null, Typeface.NORMAL);
            daysWindLabels.get(i).setTypeface(null, Typeface.NORMAL);
            daysCloudLabels.get(i).setTypeface(null, Typeface.NORMAL);

            if (getActivity() != null) {
                daysTemperatureLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
                daysWindLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
                daysCloudLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
            }

            // Example: a day with 8 hours at a 40 px step gets a 320 px label. The 1.0 weight also
            // lets the LinearLayout share out extra space between the labels.
            int dw = WEATHER_DATA_WIDTH * hours.size();
            // One params object is reused for all three labels of a day, so they get identical
            // sizes.
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dw, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            daysTemperatureLabels.get(i).setLayoutParams(dlp);
            temperatureDayLinearLayout.addView(daysTemperatureLabels.get(i));

            daysWindLabels.get(i).setLayoutParams(dlp);
            windDayLinearLayout.addView(daysWindLabels.get(i));

            daysCloudLabels.get(i).setLayoutParams(dlp);
            cloudDayLinearLayout.addView(daysCloudLabels.get(i));
        }


        // One hour label per hourly entry in each row, in list order, matching the chart x order.
        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {

            TextView thourTextview = new TextView(getContext());

            thourTextview.setTextSize(12f);
            thourTextview.setTypeface(null, Typeface.NORMAL);
            // This loop reads getActivity() without the null check used above, so it assumes the
            // fragment is attached.
            thourTextview.setTextColor(getActivity().getColor(R.color.textAlt));
            thourTextview.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            thourTextview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Each hour cell asks for 35dp, converted to pixels for the current density, and
            // shares spare width by weight.
            int wd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams dlphour = new LinearLayout.LayoutParams(wd, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            thourTextview.setLayoutParams(dlphour);
            temperatureHourLinearLayout.addView(thourTextview);


            TextView whourTextview = new TextView(getContext());

            whourTextview.setTextSize(12f);
            whourTextview.setTypeface(null, Typeface.NORMAL);
            whourTextview.setTextColor(getActivity().getColor(R.color.textAlt));
            whourTextview.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            whourTextview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int wwd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams dlpwhour = new LinearLayout.LayoutParams(wwd, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            whourTextview.setLayoutParams(dlpwhour);
            windHourLinearLayout.addView(whourTextview);


            TextView chourTextview = new TextView(getContext());

            chourTextview.setTextSize(12f);
            chourTextview.setTypeface(null, Typeface.NORMAL);
            chourTextview.setTextColor(getActivity().getColor(R.color.textAlt));
            chourTextview.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            chourTextview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int cwd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams dlpchour = new LinearLayout.LayoutParams(cwd, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            chourTextview.setLayoutParams(dlpchour);
            cloudHourLinearLayout.addView(chourTextview);

        }

    }

    /**
     * Draws one rotated arrow per hourly entry that has a wind direction, faded according to wind
     * speed. Entries without a direction add no arrow, so the row can be shorter than the hourly
     * list.
     */
    public void setWindDirections() {

        // Speed thresholds: a speed takes alpha threshold/10 from the first threshold at or above
        // it. Example: 6 gives 7.5, so alpha 0.75; 2 gives 0.25; anything above 10 stays at alpha
        // 1.
        double[] X_INTENSITY = new double[]{2.5, 5, 7.5, 10};

        // Old arrows are removed first because this runs on every redraw.
        windDirLinearLayout.removeAllViews();

        Bitmap ic;

        // A fresh source bitmap comes from the drawable resource each call; every arrow rotates
        // that same unrotated image.
        ic = ((BitmapDrawable) AppCompatResources.getDrawable(getActivity(), R.drawable.ic_wind_direction)).getBitmap();

        int iwd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        int imgh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());

        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {

            if (Weather.getInstance().forecastHourly.get(i).windDirection != null) {

                double intensity = 1;
                // The speed is unboxed here, so an entry with a direction is expected to have a
                // wind value as well.
                double wind = Weather.getInstance().forecastHourly.get(i).wind;

                for (int w = 0; w < X_INTENSITY.length; w++) {
                    if (X_INTENSITY[w] >= wind) {
                        intensity = X_INTENSITY[w] / 10;
                        break;
                    }
                }

                ImageView iv = new ImageView(getContext());
                iv.setImageDrawable(Pop.getRotateDrawable(ic, Weather.getInstance().forecastHourly.get(i).windDirection, getResources()));

                LinearLayout.LayoutParams dlph = new LinearLayout.LayoutParams(iwd, imgh, 1.0f);

                iv.setLayoutParams(dlph);
                iv.setPadding(9, 0, 0, 0);

                // The color filter tints every arrow with the text color; the alpha then carries
                // the speed.
                iv.setColorFilter(getActivity().getColor(R.color.text));
                iv.setAlpha((float) intensity);

                windDirLinearLayout.addView(iv);

            }

        }
    }

    /**
     * Shows or hides the SwipeRefreshLayout spinner; getDataRest hides it at the start of every
     * load.
     */
    public void toggleRefresh(boolean show) {
        swipeRefreshLayout.setRefreshing(show);
    }

    // endregion

    // region on-callbacks

    @Override
    public void onRefresh() {
        // The spinner is turned on and then turned off again at once inside getDataRest, so the
        // loader overlay is what shows the progress.
        toggleRefresh(true);
        getDataRest(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus needs at least one @Subscribe method on a registered object;
        // onSetWeatherDescriptionsCallback is that method.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops any further events from reaching views that are
        // going away.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    // endregion

    // region eventbus-callbacks

    @Subscribe
    public void onSetWeatherDescriptionsCallback(SetWeatherDescriptionsCallback event) {
        // Redraws with the cached data so that the translated description, looked up in
        // MainActivity.weatherDescriptions, can appear once those descriptions are set.
        showWeather();
    }

    //endregion
}
