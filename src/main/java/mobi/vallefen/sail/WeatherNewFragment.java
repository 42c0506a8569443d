/*
 * Shows the current weather and an hourly forecast for the current location in a bottom sheet.
 * Data comes over REST when the shared Weather singleton holds no usable copy. onViewCreated calls
 * getDataRest, which either renders the cached data or requests the "weather" endpoint with the
 * location from the Sailing singleton; it fills Weather.getInstance() from the JSON and then calls
 * showWeather. showWeather picks the forecast entry nearest the present moment for the headline
 * values, then calls showCharts to draw the temperature, wind and cloud charts, the wind-direction
 * arrows and the day and hour label rows. The fragment listens on the default EventBus between
 * onStart and onStop, posts a NavigateBackCallback from its close button and re-renders when a
 * SetWeatherDescriptionsCallback arrives.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
 * Bottom-sheet dialog that is also the pull-to-refresh listener of its own SwipeRefreshLayout.
 * Most views are public fields bound in onCreateView. Every rendering method reads the forecast
 * from Weather.getInstance() and not from fields of this fragment, so a later instance can render
 * the data without a new request.
 */
public class WeatherNewFragment extends BottomSheetDialogFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "WeatherNewFragment";
    /**
     * Root view, plus the themed inflater and context that produced it; onCreateView assigns all
     * three.
     */
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    /**
     * Overlays over the weather content: toggleLoader switches the loader, and setErrorView
     * switches the error panel and its retry button.
     */
    ConstraintLayout loaderConstraintLayout, errorConstraintLayout;
    Button errorRefreshButton;
    TextView errorHeaderTextView;

    public CoordinatorLayout weatherCoordinatorLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ScrollView weatherScrollView;

    private Button closeButton;

    /**
     * Headline views filled by showWeather; a unit view is hidden when its value is missing.
     */
    public TextView temperatureTextView,
            sunriseLabelTextView, sunriseTextView, sundownLabelTextView, sundownTextView,
            precipitationValueTextView, windValueTextView,
            precipitationUnitTextView, windUnitTextView;

    public ImageView windDirImageView;

    /**
     * Charts drawn by showCharts; each uses the index in the forecast list as its x value.
     */
    public LineChart temperatureLineChart;
    public BarChart windBarChart;
    public CombinedChart cloudCombinedChart;

    /**
     * Day and hour label rows under each chart, rebuilt by every setDates call;
     * windDirLinearLayout holds one arrow per forecast entry that has a wind direction.
     */
    public LinearLayout temperatureDayLinearLayout, temperatureHourLinearLayout;
    public LinearLayout windDayLinearLayout, windHourLinearLayout, windDirLinearLayout;
    public LinearLayout cloudHourLinearLayout, cloudDayLinearLayout;
    /**
     * dayRelativeLayout is placed and sized from sunrise and sunset, and nowRelativeLayout is
     * moved to the current time; both use the display width to stand for 24 hours.
     */
    public RelativeLayout fullDayRelativeLayout, dayRelativeLayout, nowRelativeLayout;
    public ConstraintLayout sunConstraintLayout;

    /**
     * Maps each forecast date to the hours it holds. It is keyed by Date equality, so entries
     * group only when the timestamps match exactly. It is cleared at the start of each setDates
     * call.
     */
    Map<Date, ArrayList<Integer>> dates = new HashMap<>();
    /**
     * Distinct forecast dates in order of first appearance; index i here matches index i in each
     * of the three day-label lists.
     */
    ArrayList<Date> datesSort = new ArrayList<>();

    /**
     * One TextView per distinct date for each chart's day row; setDates creates them in step with
     * datesSort.
     */
    public ArrayList<TextView> daysTemperatureLabels = new ArrayList<>();
    public ArrayList<TextView> daysWindLabels = new ArrayList<>();
    public ArrayList<TextView> daysCloudLabels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into the options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set main layout
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Clones the inflater with a ContextThemeWrapper over AppTheme, so the layout inflates
        // with that theme and not the dialog's own.
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_weather_new, container, false);
        closeButton = rootView.findViewById(R.id.closeButton);
        // Closing posts a NavigateBackCallback on the default EventBus; the fragment does not
        // dismiss itself here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        weatherCoordinatorLayout = rootView.findViewById(R.id.weatherCoordinatorLayout);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // A swipe gesture calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);
        weatherScrollView = rootView.findViewById(R.id.weatherScrollView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        temperatureTextView = rootView.findViewById(R.id.temperatureTextView);
        sunriseLabelTextView = rootView.findViewById(R.id.sunriseLabelTextView);
        sunriseTextView = rootView.findViewById(R.id.sunriseTextView);
        sundownLabelTextView = rootView.findViewById(R.id.sundownLabelTextView);
        sundownTextView = rootView.findViewById(R.id.sundownTextView);
        precipitationValueTextView = rootView.findViewById(R.id.precipitationValueTextView);
        windValueTextView = rootView.findViewById(R.id.windValueTextView);
        windDirImageView = rootView.findViewById(R.id.windDirImageView);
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

        // Clears any children the layout file put in the label rows; setDates fills them later.
        temperatureDayLinearLayout.removeAllViews();
        temperatureHourLinearLayout.removeAllViews();
        windDayLinearLayout.removeAllViews();
        windHourLinearLayout.removeAllViews();
        cloudHourLinearLayout.removeAllViews();
        cloudDayLinearLayout.removeAllViews();

        // set margin for error view
        CoordinatorLayout.LayoutParams errorConstraintLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        // The top margin and the height both use the Pop.dpToPx(60, …) value, so margin plus
        // height equals Pop.getWindowHeight and the panel sits below that band.
        int errorConstraintLayoutHeight = Pop.getWindowHeight(getContext());
        if (errorConstraintLayoutParams != null) {
            errorConstraintLayoutParams.height = errorConstraintLayoutHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorConstraintLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorConstraintLayoutParams);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first display passes false, so a copy already in the Weather singleton is shown
        // without a request.
        getDataRest(false);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads and shows the weather. With lockGetTime false, cached data in the singleton is reused
     * when present. True forces a request, as the retry button and pull-to-refresh do. A request
     * needs a current location.
     */
    public void getDataRest(boolean lockGetTime) {
        // Resets the error panel and the refresh spinner before either path, so every attempt
        // starts from the content view.
        setErrorView(false, false);
        toggleRefresh(false);

        // current weather is in memory
        if (Weather.getInstance().currentWeather != null && Weather.getInstance().forecastHourly.size() > 0 && !lockGetTime) {
            toggleLoader(false);
            showWeather();
            showCharts();
        } else {
            // get data from REST

            RequestParams requestParams = new RequestParams();

            // parameters sent by GET (~URL)
            if (Sailing.getInstance().currentLocation != null) {
                // Latitude is sent as "x" and longitude as "y".
                requestParams.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
                requestParams.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
            } else {
                setErrorView(true, true);
                return;
            }

            // The responses are handled in the callbacks below; onStart shows the loader.
            RestClient.get("weather", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                    Gson gson = new Gson();

                    // Only status 200 is parsed. Any other status that reaches onSuccess goes
                    // straight to hiding the loader, leaving the singleton unchanged and no error
                    // panel.
                    if (statusCode == 200)
                        try {
                            // A false "result" flag shows the generic error and leaves the
                            // previous data untouched.
                            if (responseBody.getBoolean("result")) {
                                // The singleton is reset before parsing. A response without key
                                // "1" leaves an empty WeatherData, and one without key "3" leaves
                                // an empty forecast list, instead of stale values.
                                Weather.getInstance().currentWeather = new WeatherData();
                                Weather.getInstance().forecastHourly.clear();

                                JSONObject weather = responseBody.getJSONObject("weather");

                                // current weather
                                if (weather.has("1")) {
                                    JSONArray forecastCurrentArray = weather.getJSONArray("1");

                                    // Gson maps the first element of array "1". The six fields
                                    // below are then set again through their String setters from
                                    // the same object. getString throws JSONException for any
                                    // missing key; the catch shows the error, and the singleton
                                    // keeps whatever was parsed up to that point.
                                    Weather.getInstance().currentWeather = gson.fromJson(String.valueOf(forecastCurrentArray.get(0)), WeatherData.class);

                                    JSONObject currentWeatherObject = forecastCurrentArray.getJSONObject(0);

                                    Weather.getInstance().currentWeather.setWind(currentWeatherObject.getString("wind"));
                                    Weather.getInstance().currentWeather.setTemperature(currentWeatherObject.getString("temperature"));
                                    Weather.getInstance().currentWeather.setTemperatureLow(currentWeatherObject.getString("temperatureLow"));
                                    Weather.getInstance().currentWeather.setRain(currentWeatherObject.getString("rain"));
                                    Weather.getInstance().currentWeather.setSnow(currentWeatherObject.getString("snow"));
                                    Weather.getInstance().currentWeather.setDate(currentWeatherObject.getString("date"));
                                }

                                // forecast weather
                                if (weather.has("3")) {
                                    // Entries are appended in response order. That order is the x
                                    // position in every chart and the order of the label rows.
                                    JSONArray forecastArray = weather.getJSONArray("3");
                                    for (int i = 0; i < forecastArray.length(); i++) {
                                        JSONObject forecastObject = forecastArray.getJSONObject(i);
                                        WeatherData weatherData = gson.fromJson(String.valueOf(forecastObject), WeatherData.class);
                                        weatherData.setWind(forecastObject.getString("wind"));
                                        weatherData.setTemperature(forecastObject.getString("temperature"));
                                        weatherData.setTemperatureLow(forecastObject.getString("temperatureLow"));
                                        weatherData.setRain(forecastObject.getString("rain"));
                                        weatherData.setSnow(forecastObject.getString("snow"));
                                        weatherData.setDate(forecastObject.getString("date"));

                                        Weather.getInstance().forecastHourly.add(weatherData);
                                    }
                                }

                                // lastUpdate is stamped only after both sections parse without
                                // exception.
                                Weather.getInstance().lastUpdate = new Date();

                                // showWeather also draws the charts, through showCharts, when it
                                // finds usable data.
                                showWeather();
                            } else {
                                setErrorView(true, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setErrorView(true, false);
                        }

                    // Runs for every onSuccess outcome, including non-200 statuses and parse
                    // errors.
                    toggleLoader(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    toggleLoader(false);
                    setErrorView(true, false);

                    super.onFailure(statusCode, headers, res, t);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject err) {
                    toggleLoader(false);
                    setErrorView(true, false);

                    super.onFailure(statusCode, headers, t, err);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray err) {
                    toggleLoader(false);
                    setErrorView(true, false);

                    super.onFailure(statusCode, headers, t, err);
                }
            });
        }
    }

    /**
     * Shows or hides the loader. The content is made INVISIBLE, not GONE, so it keeps its size
     * while the loader is up. Hiding the loader always sets the content VISIBLE, whatever
     * setErrorView did before.
     */
    public void toggleLoader(boolean visible) {
        if (visible) {
            weatherScrollView.setVisibility(View.INVISIBLE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            weatherScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the error panel. isNoLocation selects the no-location text; otherwise
     * MainActivity.rest_error_header is used. While the panel is shown, its button retries with a
     * forced request. Hiding the panel also drops that listener.
     */
    public void setErrorView(boolean visible, boolean isNoLocation) {
        if (visible) {
            if (isNoLocation == true) {
                errorHeaderTextView.setText(getString(R.string.map_weather_no_data_2));
            }
            else
            {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }

            weatherScrollView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataRest(true);
                }
            });
        } else {
            weatherScrollView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);

            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Fills the headline views and the sun bar from the singleton, then draws the charts. It does
     * nothing when the fragment has no activity, because it can be reached from a network or
     * EventBus callback after detaching.
     */
    public void showWeather() {
        if (getActivity() != null) {
            // find nearest hour
            int minDiff = 0;
            int selectedIndex = 0;
            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).date != null) {
                    Date date = Weather.getInstance().forecastHourly.get(i).date;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.HOUR, Weather.getInstance().forecastHourly.get(i).hour);
                    Date date2 = calendar.getTime();
                    if (i == 0) {
                        minDiff = Math.abs((int) ((date2.getTime() - (new Date()).getTime())));
                        selectedIndex = i;
                    } else {
                        if (minDiff > Math.abs((int) ((date2.getTime() - (new Date()).getTime())))) {
                            minDiff = Math.abs((int) ((date2.getTime() - (new Date()).getTime())));
                            selectedIndex = i;
                        }
                    }
                }
            }

            // Without current weather, or with an empty forecast list, the else branch fills the
            // views with dashes.
            if (Weather.getInstance().currentWeather != null && Weather.getInstance().forecastHourly.size() > selectedIndex) {
                WeatherData currentWeather = Weather.getInstance().currentWeather;
                WeatherData forecastWeather = Weather.getInstance().forecastHourly.get(selectedIndex);

                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // The full display width stands for 24 hours on the sun bar.
                int relativeWidth = size.x;

                // set sun position
                Integer relativeLeft = (currentWeather.sunrise / 60) * relativeWidth / (24 * 60);
                Integer relativeDayLength = ((currentWeather.sunset - currentWeather.sunrise) / 60) * relativeWidth / (24 * 60);

                RelativeLayout.LayoutParams day_pos = (RelativeLayout.LayoutParams) dayRelativeLayout.getLayoutParams();
                day_pos.leftMargin = relativeLeft;
                day_pos.width = relativeDayLength;
                dayRelativeLayout.setLayoutParams(day_pos);

                Calendar calendar = Calendar.getInstance();
                // The current minute of the day comes from the Names hour and minute formats and
                // is scaled the same way: 13:40 is 820 min, so 615 px on a 1080 px display.
                int time_minutes = Integer.parseInt(Names.HOUR_FORMAT.format(calendar.getTime())) * 60 + Integer.parseInt(Names.MINUTE_FORMAT.format(calendar.getTime()));
                int timeRelativeLeft = time_minutes * relativeWidth / (24 * 60);

                RelativeLayout.LayoutParams now_pos = (RelativeLayout.LayoutParams) nowRelativeLayout.getLayoutParams();
                // The offset is set as the margin, so each call places the now marker at the
                // current time.
                now_pos.leftMargin = timeRelativeLeft;
                nowRelativeLayout.setLayoutParams(now_pos);

                // set temperature
                String temperature = Integer.toString((int) Math.round(forecastWeather.temperature)) + getActivity().getString(R.string.weather_degree);
                temperatureTextView.setText(temperature);

                // set wind (main)
                if (forecastWeather.wind != null) {
                    windUnitTextView.setVisibility(View.VISIBLE);
                    windDirImageView.setVisibility(View.VISIBLE);
                    // Double.toString shows whole speeds with a trailing .0, for example 5.0.
                    String textValueWindString = Double.toString(forecastWeather.wind);
                    windValueTextView.setText(textValueWindString);
                    if (forecastWeather.windDirection != null) {
                        // Rotates the bitmap of the view's current drawable by windDirection; the
                        // cast needs that drawable to be a BitmapDrawable.
                        Bitmap bitmapWind = ((BitmapDrawable) windDirImageView.getDrawable()).getBitmap();
                        Drawable icon = null;
                        if (getActivity() != null && getContext() != null) {
                            icon = Pop.getRotateDrawable(bitmapWind, forecastWeather.windDirection, getActivity().getResources());
                            windDirImageView.setImageDrawable(icon);
                        } else {
                            windDirImageView.setVisibility(View.GONE);
                        }

                    } else {
                        windDirImageView.setVisibility(View.GONE);
                    }
                } else {
                    // A missing wind value shows the common_lack text and hides both the unit and
                    // the arrow.
                    windValueTextView.setText(getActivity().getString(R.string.common_lack));
                    windUnitTextView.setVisibility(View.GONE);
                    windDirImageView.setVisibility(View.GONE);
                }

                // set precipitation (main)
                Double prec = 0.0;
                if (forecastWeather.rain != null) prec += forecastWeather.rain;
                if (forecastWeather.snow != null) prec += forecastWeather.snow;

                if (prec > 0) {
                    precipitationUnitTextView.setVisibility(View.VISIBLE);
                    precipitationValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", (prec / 10)));
                } else {
                    precipitationValueTextView.setText(getActivity().getString(R.string.common_lack));
                    precipitationUnitTextView.setVisibility(View.GONE);
                }

                // set sunrise and sunset
                if (currentWeather.sunrise != null) {
                    sunriseLabelTextView.setVisibility(View.VISIBLE);
                    // Converts seconds after midnight to H:MM: 22500 gives hour 6 and (22500 -
                    // 21600) / 60 = 15, so "6:15". Minutes under 10 get a leading zero; the hour
                    // does not. The division is integer, so leftover seconds are dropped before
                    // Math.round sees them.
                    int sunrise_hour = currentWeather.sunrise / 60 / 60;
                    int sunrise_minutes = Math.round((currentWeather.sunrise - (sunrise_hour * 60 * 60)) / 60);
                    String sunriseString = Integer.toString(sunrise_hour) + ":" + (sunrise_minutes < 10 ? "0" : "") + Integer.toString(sunrise_minutes);
                    sunriseTextView.setText(sunriseString);
                } else {
                    // Only the label is hidden; sunriseTextView keeps its previous text.
                    sunriseLabelTextView.setVisibility(View.GONE);
                }

                if (currentWeather.sunset != null) {
                    sundownLabelTextView.setVisibility(View.VISIBLE);
                    int sunset_hour = currentWeather.sunset / 60 / 60;
                    int sunset_minutes = Math.round((currentWeather.sunset - (sunset_hour * 60 * 60)) / 60);
                    String sunsetString = Integer.toString(sunset_hour) + ":" + (sunset_minutes < 10 ? "0" : "") + Integer.toString(sunset_minutes);
                    sundownTextView.setText(sunsetString);
                } else {
                    sundownLabelTextView.setVisibility(View.GONE);
                }

                // Charts are redrawn only on this branch; with no data, the old charts stay.
                showCharts();
            } else {
                // INVISIBLE keeps the layout in place while the values read as dashes.
                windDirImageView.setVisibility(View.INVISIBLE);

                String temperature = "-" + getActivity().getString(R.string.weather_degree);
                temperatureTextView.setText(temperature);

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
     * The order ends with setDates, which may defer itself until the label rows have a width; the
     * other four methods draw at once.
     */
    public void showCharts() {
        setTemperatureChart();
        setWindChart();
        setCloudsChart();
        setWindDirections();
        setDates();
    }

    /**
     * Line chart of hourly temperature with x = forecast index. Entries without a temperature are
     * left out, so their index has no point. The chart is fixed: dragging, scaling, highlights,
     * both y axes and the legend are off.
     */
    public void setTemperatureChart() {

        if (getActivity() != null) {
            ArrayList<Entry> entries = new ArrayList<>();
            final ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).temperature != null) {
                    entries.add(new Entry(i, Weather.getInstance().forecastHourly.get(i).temperature.floatValue()));
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                }
            }

            LineDataSet set = new LineDataSet(entries, getActivity().getString(R.string.weather_temperature_chart));
            LineData data = new LineData(set);

            // Maps an x value to its hour label plus ":00", or ":00" past the end. X-axis labels
            // are turned off below, so the visible hour text comes from the rows setDates builds.
            temperatureLineChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return ((labels.size() > value) && (labels.get(((int) value)) != null)) ? labels.get(((int) value)) + ":00" : ":00";
                }
            });

            set.setDrawValues(true);
            set.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Point values show as whole degrees: 21.6 becomes "22°".
                    return Integer.toString(Math.round(value)) + "°";
                }
            });
            set.setValueTextSize(12f);
            set.setValueTextColor(getActivity().getColor(R.color.orange));

            set.setMode(LineDataSet.Mode.LINEAR);
            set.setCubicIntensity(0.2f);
            set.setDrawCircles(true);
            set.setCircleColor(getActivity().getColor(R.color.white));
            set.setCircleRadius(6f);
            set.setCircleHoleRadius(4f);
            set.setCircleHoleColor(getActivity().getColor(R.color.orange));
            set.setLineWidth(1f);
            set.setColor(getActivity().getColor(R.color.orange));
            set.setFillColor(getActivity().getColor(R.color.orange));
            set.setFillAlpha(30);
            set.setDrawFilled(true);

            temperatureLineChart.setDragEnabled(false);
            temperatureLineChart.setScaleXEnabled(false);
            temperatureLineChart.setScaleYEnabled(false);
            temperatureLineChart.getLegend().setEnabled(false);
            temperatureLineChart.getDescription().setText("");
            temperatureLineChart.getDescription().setEnabled(false);
            temperatureLineChart.getAxisLeft().setDrawGridLines(false);
            temperatureLineChart.getAxisLeft().setEnabled(false);
            temperatureLineChart.getAxisRight().setEnabled(false);
            // Zero extra offsets and zero padding let the plot use the whole chart width.
            temperatureLineChart.setExtraOffsets(0f, 0f, 0f, 0f);
            temperatureLineChart.setPadding(0, 0, 0, 0);
            temperatureLineChart.getXAxis().setLabelCount(labels.size());
            temperatureLineChart.getXAxis().setDrawGridLines(false);
            temperatureLineChart.getXAxis().setDrawLabels(false);
            temperatureLineChart.getXAxis().setDrawAxisLine(false);
            temperatureLineChart.setHighlightPerTapEnabled(false);
            temperatureLineChart.setHighlightPerDragEnabled(false);
            // setData comes after the styling; invalidate redraws with the new data.
            temperatureLineChart.setData(data);
            temperatureLineChart.invalidate();
        }
    }

    /**
     * Bar chart of hourly wind, using the same x scheme and the same fixed setup as the
     * temperature chart; entries without wind get no bar.
     */
    public void setWindChart() {
        if (getActivity() != null) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            final ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).wind != null) {
                    entries.add(new BarEntry(i, Weather.getInstance().forecastHourly.get(i).wind.floatValue()));
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                }
            }

            BarDataSet set = new BarDataSet(entries, getActivity().getString(R.string.weather_wind_chart_label));
            BarData data = new BarData(set);

            windBarChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return ((labels.size() > value) && (labels.get(((int) value)) != null)) ? labels.get(((int) value)) + ":00" : ":00";
                }
            });

            set.setDrawValues(true);
            set.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Float.toString shows raw values, such as 4.2 or 5.0.
                    return Float.toString(value);
                }
            });

            set.setValueTextSize(12f);
            set.setValueTextColor(getActivity().getColor(R.color.text));
            // Each bar is filled with a gradient between the two wind colors.
            set.setGradientColor(getActivity().getColor(R.color.colorWeatherWindStart), getActivity().getColor(R.color.colorWeatherWindEnd));
            windBarChart.setDragEnabled(false);
            windBarChart.setScaleXEnabled(false);
            windBarChart.setScaleYEnabled(false);
            windBarChart.getLegend().setEnabled(false);
            windBarChart.getDescription().setText("");
            windBarChart.getDescription().setEnabled(false);
            windBarChart.getAxisLeft().setDrawGridLines(false);
            windBarChart.getAxisLeft().setEnabled(false);
            windBarChart.getAxisRight().setEnabled(false);
            windBarChart.setExtraOffsets(0f, 0f, 0f, 0f);
            windBarChart.setPadding(0, 0, 0, 0);
            windBarChart.getXAxis().setLabelCount(labels.size());
            windBarChart.getXAxis().setDrawGridLines(false);
            windBarChart.getXAxis().setDrawLabels(false);
            windBarChart.getXAxis().setDrawAxisLine(false);
            windBarChart.setHighlightPerTapEnabled(false);
            windBarChart.setHighlightPerDragEnabled(false);
            windBarChart.setData(data);
            windBarChart.invalidate();
        }
    }

    /**
     * Combined chart with cloud cover as a filled curve and precipitation as bars, one point of
     * each per forecast entry. A missing cloud value draws as 0. With an empty forecast list
     * nothing is touched, and the previous data stays.
     */
    public void setCloudsChart() {
        ArrayList<Entry> lineEntries = new ArrayList<>();
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        if (Weather.getInstance().forecastHourly.size() > 0) {

            for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                if (Weather.getInstance().forecastHourly.get(i).clouds != null) {
                    lineEntries.add(new Entry(i, Weather.getInstance().forecastHourly.get(i).clouds.floatValue()));
                } else {
                    lineEntries.add(new Entry(i, 0));
                }

                // Bars use rain plus snow as they are, not divided by 10 as in the headline value.
                Double prec = 0.0;
                if (Weather.getInstance().forecastHourly.get(i).rain != null)
                    prec += Weather.getInstance().forecastHourly.get(i).rain;
                if (Weather.getInstance().forecastHourly.get(i).snow != null)
                    prec += Weather.getInstance().forecastHourly.get(i).snow;
                barEntries.add(new BarEntry(i, prec.floatValue()));

                if (Weather.getInstance().forecastHourly.get(i).hour != null) {
                    labels.add(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour));
                } else {
                    // A null hour gets a blank label, so the label index still equals x.
                    labels.add(" ");
                }
            }

            BarDataSet barDataSet = new BarDataSet(barEntries, getString(R.string.weather_cloud_chart_rain_label));

            LineDataSet lineDataSet = new LineDataSet(lineEntries, getString(R.string.weather_cloud_chart_cloud_label));

            BarData barData = new BarData(barDataSet);
            LineData lineData = new LineData(lineDataSet);

            // Bars and line share one CombinedData. It is handed to the chart before the data sets
            // are styled, and invalidate at the end redraws with the final styling.
            CombinedData data = new CombinedData();
            data.setDrawValues(true);
            data.setData(barData);
            data.setData(lineData);

            cloudCombinedChart.setData(data);

            cloudCombinedChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Past the end this gives "00", unlike the ":00" of the other charts.
                    return value < labels.size() ? labels.get(((int) value)) + ":00" : "00";
                }
            });

            // The curve is smoothed, has no circles and shows no values; only the bars carry value
            // text.
            lineDataSet.setDrawValues(false);
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setCubicIntensity(0.1f);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setLineWidth(1f);
            lineDataSet.setColor(getActivity().getColor(R.color.text));
            lineDataSet.setDrawFilled(true);
            lineDataSet.setFillDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.style_chart_clouds_gradient));

            barDataSet.setDrawValues(true);
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Zero precipitation draws no value text above its bar.
                    return value > 0.f ? Float.toString(value) : "";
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
            cloudCombinedChart.setExtraOffsets(0f, 0f, 0f, 0f);
            cloudCombinedChart.setPadding(0, 0, 0, 0);
            cloudCombinedChart.getXAxis().setLabelCount(labels.size());
            cloudCombinedChart.getXAxis().setDrawGridLines(false);
            cloudCombinedChart.getXAxis().setDrawLabels(false);
            cloudCombinedChart.getXAxis().setDrawAxisLine(false);
            cloudCombinedChart.setHighlightPerTapEnabled(false);
            cloudCombinedChart.setHighlightPerDragEnabled(false);
            // The left axis starts at 0, so bars and the cloud curve rise from the bottom.
            cloudCombinedChart.getAxisLeft().setAxisMinimum(0);
            cloudCombinedChart.invalidate();
        }
    }

    /**
     * Builds the day and hour label rows under the three charts. Each distinct date gets one label
     * per chart, and day labels are sized by how many hours they hold. When the row has no width
     * yet, the method calls itself again from a one-time layout listener.
     */
    public void setDates() {
        // Every call starts from empty maps and lists, so the deferred rerun rebuilds everything.
        dates.clear();
        datesSort.clear();
        daysTemperatureLabels.clear();
        daysWindLabels.clear();
        daysCloudLabels.clear();
        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
            Date date = Weather.getInstance().forecastHourly.get(i).date;
            if (dates.get(date) == null) {
                dates.put(date, new ArrayList<Integer>());
            }

            // Repeated hours under one date are all kept, and each counts toward that day label's
            // width.
            dates.get(date).add(Weather.getInstance().forecastHourly.get(i).hour);

            // The first sighting of a date creates its three day labels, keeping datesSort and the
            // label lists index-aligned.
            if (!datesSort.contains(date)) {
                datesSort.add(date);

                TextView tempDays = new TextView(getContext());
                daysTemperatureLabels.add(tempDays);

                TextView windDays = new TextView(getContext());
                daysWindLabels.add(windDays);

                TextView cloudDays = new TextView(getContext());
                daysCloudLabels.add(cloudDays);
            }
        }

        // getWidth is 0 before layout, so the rows are built once layout is done. The 40 px left
        // padding is subtracted before splitting.
        int width = temperatureDayLinearLayout.getWidth();
        if (width <= 0) {
            temperatureDayLinearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first, so later layout passes don't rebuild the
                    // rows again.
                    v.removeOnLayoutChangeListener(this);
                    setDates();
                }
            });
            return;
        }
        int hourWidth = Weather.getInstance().forecastHourly.size();
        int leftPadding = 40;
        width = width - leftPadding;

        // Width per hour step. A single forecast entry gets the whole width, and an empty list
        // divides by -1.
        int comp = hourWidth > 1 ? width / (hourWidth - 1) : width;

        // Rows are emptied only once the width is known, so a deferred call leaves the old labels
        // in place until the rerun.
        temperatureDayLinearLayout.removeAllViews();
        temperatureHourLinearLayout.removeAllViews();
        windDayLinearLayout.removeAllViews();
        windHourLinearLayout.removeAllViews();
        cloudHourLinearLayout.removeAllViews();
        cloudDayLinearLayout.removeAllViews();

        for (int i = 0; i < datesSort.size(); i++) {
            Date date = datesSort.get(i);
            ArrayList<Integer> currentHours = dates.get(date);

            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(date);

            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            // Today and tomorrow are recognised by comparing formatted date strings; other dates
            // get a weekday name and a date. DAY_OF_WEEK runs from Sunday = 1, so dayNumber is 0
            // for Sunday through 6 for Saturday.
            if (Names.SIMPLE_DATE_FORMAT.format(date).equals(Names.SIMPLE_DATE_FORMAT.format(today.getTime()))) {
                String dayDesc = getString(R.string.common_today);
                daysTemperatureLabels.get(i).setText(dayDesc);
                daysWindLabels.get(i).setText(dayDesc);
                daysCloudLabels.get(i).setText(dayDesc);
            } else if (Names.SIMPLE_DATE_FORMAT.format(date).equals(Names.SIMPLE_DATE_FORMAT.format(tomorrow.getTime()))) {
                String dayDesc = getString(R.string.common_tomorrow);
                daysTemperatureLabels.get(i).setText(dayDesc);
                daysWindLabels.get(i).setText(dayDesc);
                daysCloudLabels.get(i).setText(dayDesc);
            } else {
                int dayNumber = calendarNow.get(Calendar.DAY_OF_WEEK) - 1;
                String dayDesc = Names.getDayName2(dayNumber, true) + ", " + Names.getNiceDate(date, true, false);
                daysTemperatureLabels.get(i).setText(dayDesc);
                daysWindLabels.get(i).setText(dayDesc);
                daysCloudLabels.get(i).setText(dayDesc);
            }

            daysTemperatureLabels.get(i).setPadding(10, 0, 0, 0);
            daysWindLabels.get(i).setPadding(10, 0, 0, 0);
            daysCloudLabels.get(i).setPadding(10, 0, 0, 0);


            daysTemperatureLabels.get(i).setTextSize(12f);
            daysWindLabels.get(i).setTextSize(12f);
            daysCloudLabels.get(i).setTextSize(12f);

            daysTemperatureLabels.get(i).setTypeface(null, Typeface.NORMAL);
            daysWindLabels.get(i).setTypeface(null, Typeface.NORMAL);
            daysCloudLabels.get(i).setTypeface(null, Typeface.NORMAL);
            // Text color is set only while attached to an activity.
            if (getActivity() != null) {
                daysTemperatureLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
                daysWindLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
                daysCloudLabels.get(i).setTextColor(getActivity().getColor(R.color.textAlt));
            }

            // Day label width is the hour count times comp. Example: a row 1040 px wide leaves
            // 1000 after the padding; 21 entries give comp = 1000 / 20 = 50, so a day with 8 hours
            // is 400 px. Weight 1 lets the row share out leftover or missing space. One params
            // object serves all three labels.
            int hourCount = currentHours.size();
            int daysWidth = hourCount * comp;
            LinearLayout.LayoutParams paramsDays = new LinearLayout.LayoutParams(daysWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT, 1f);

            daysTemperatureLabels.get(i).setLayoutParams(paramsDays);
            temperatureDayLinearLayout.addView(daysTemperatureLabels.get(i));

            daysWindLabels.get(i).setLayoutParams(paramsDays);
            windDayLinearLayout.addView(daysWindLabels.get(i));

            daysCloudLabels.get(i).setLayoutParams(paramsDays);
            cloudDayLinearLayout.addView(daysCloudLabels.get(i));
        }

        // Adds one centered "H:00" label per forecast entry to each hour row. Each label is 35 dp
        // wide with weight 1; these rows do not use comp.
        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
            TextView tempHours = new TextView(getContext());

            tempHours.setTextSize(12f);
            tempHours.setTypeface(null, Typeface.NORMAL);
            tempHours.setTextColor(getActivity().getColor(R.color.textAlt));
            tempHours.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            tempHours.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams paramsHours = new LinearLayout.LayoutParams(w, ConstraintLayout.LayoutParams.WRAP_CONTENT, 1f);
            tempHours.setLayoutParams(paramsHours);

            temperatureHourLinearLayout.addView(tempHours);

            TextView windHours = new TextView(getContext());
            windHours.setTextSize(12f);
            windHours.setTypeface(null, Typeface.NORMAL);
            windHours.setTextColor(getActivity().getColor(R.color.textAlt));
            windHours.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            windHours.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int wWind = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams paramsHoursWind = new LinearLayout.LayoutParams(wWind, ConstraintLayout.LayoutParams.WRAP_CONTENT, 1f);
            windHours.setLayoutParams(paramsHoursWind);

            windHourLinearLayout.addView(windHours);

            TextView cloudHours = new TextView(getContext());
            cloudHours.setTextSize(12f);
            cloudHours.setTypeface(null, Typeface.NORMAL);
            cloudHours.setTextColor(getActivity().getColor(R.color.textAlt));
            cloudHours.setText(Integer.toString(Weather.getInstance().forecastHourly.get(i).hour) + ":00");
            cloudHours.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int wCloudHours = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams paramsHoursCloud = new LinearLayout.LayoutParams(wCloudHours, ConstraintLayout.LayoutParams.WRAP_CONTENT, 1f);
            cloudHours.setLayoutParams(paramsHoursCloud);

            cloudHourLinearLayout.addView(cloudHours);
        }
    }

    /**
     * Draws one arrow per forecast entry that has a wind direction, rotated by that direction and
     * faded by wind speed. The bitmap is read once from ic_wind_direction, which must be a
     * BitmapDrawable for the cast.
     */
    public void setWindDirections() {
        final double[] windLevels = {2.5, 5, 7.5, 10};

        windDirLinearLayout.removeAllViews();

        Bitmap bitmapWindDirection = ((BitmapDrawable) AppCompatResources.getDrawable(getActivity(), R.drawable.ic_wind_direction)).getBitmap();
        for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
            if (Weather.getInstance().forecastHourly.get(i).windDirection != null) {
                // Opacity is the first level at or above the wind speed, divided by 10: wind 1
                // gives 0.25, wind 6 gives 0.75, and anything above 10 stays 1.
                double alphaLevel = 1;
                for (int k = 0; k < windLevels.length; k++) {
                    if (windLevels[k] >= Weather.getInstance().forecastHourly.get(i).wind) {
                        alphaLevel = windLevels[k] / 10;
                        break;
                    }
                }

                ImageView windDirectionIcon = new ImageView(getContext());
                windDirectionIcon.setImageDrawable(Pop.getRotateDrawable(bitmapWindDirection, Weather.getInstance().forecastHourly.get(i).windDirection, getResources()));

                int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
                int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams paramsWidth = new LinearLayout.LayoutParams(w, h, 1f);
                windDirectionIcon.setLayoutParams(paramsWidth);

                // Adds 9 px of left padding inside the 16 dp box and tints the arrow with the text
                // color.
                windDirectionIcon.setPadding(9, 0, 0, 0);
                windDirectionIcon.setColorFilter(getActivity().getColor(R.color.text));

                windDirectionIcon.setAlpha((float) alphaLevel);
                windDirLinearLayout.addView(windDirectionIcon);
            }
        }
    }
    /**
     * Controls only the SwipeRefreshLayout spinner; the loader overlay is separate.
     */
    public void toggleRefresh(boolean visible) {
        swipeRefreshLayout.setRefreshing(visible);
    }


    @Override
    public void onRefresh() {
        // The spinner is switched on here, but getDataRest turns it off again at its start, so the
        // loader overlay is what shows during the request.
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
        // Registered only between onStart and onStop, so description events posted while stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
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

    @Subscribe
    public void onSetWeatherDescriptionsCallback(SetWeatherDescriptionsCallback event) {
        showWeather();
    }

}
