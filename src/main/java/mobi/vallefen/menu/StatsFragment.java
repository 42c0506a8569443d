/*
 * Shows a ranking of boat statistics fetched from the REST "stats" endpoint, filtered by a period
 * tab, a count of periods back, a boat type and a ranking type. onCreateView inflates the themed
 * layout and sizes the scroll area, loader and error panels from the window height, then
 * onViewCreated loads preferences, starts the first request, prints the period label and wires the
 * listeners. Boat-type, tab and pager clicks change the shared filter fields and call getDataRest,
 * whose handler switches between loader, error panel and content and turns each JSON response into
 * Stat lists that printRanking feeds to the adapter. Between onStart and onStop the fragment is
 * registered on EventBus, so refresh events re-fetch and pro events make the parent swap in
 * ProFragment.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.RankingAdapter;
import mobi.vallefen.callbacks.ProCallback;
import mobi.vallefen.callbacks.StatsRankingRefreshEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Stat;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the filter state in public fields that the click listeners and getDataRest read and write;
 * the view fields are only valid between onCreateView and the end of the view's life.
 */
public class StatsFragment extends Fragment {

    /**
     * Inflated layout returned from onCreateView; all view lookups go through it.
     */
    public View rootView;
    public static final String TAG = "StatsFragment";

    /**
     * Created in onCreateView so the layout inflates with AppTheme whatever theme the hosting
     * activity uses.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    /**
     * Assigned in onViewCreated only when an activity is attached; MyUnits reads it in
     * printMyStats, so it stays null if none was attached then.
     */
    public SharedPreferences sharedPreferences;

    public CoordinatorLayout statsCoordinatorLayout;


    public RelativeLayout boxRelativeLayout;
    public ConstraintLayout loaderConstraintLayout;
    LinearLayout rootLinearLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    public TabLayout tabLayout;
    public TabItem dayTabItem;
    public TabItem weekTabItem;
    public TabItem monthTabItem;
    public TabItem yearTabItem;

    public RelativeLayout pagerRelativeLayout;
    public RelativeLayout pagerPreviousRelativeLayout;
    public TextView pagerPreviousTextView;
    public ImageView pagerPreviousImageView;
    public TextView pagerInfoTextView;
    public TextView pagerNextTextView;
    public ImageView pagerNextImageView;
    public RelativeLayout pagerNextRelativeLayout;

    public RelativeLayout scoreTypeRelativeLayout;
    public HorizontalScrollView scoreScrollView;
    public ImageView scoreChevronImageView;

    public ImageView rankAllCheckImageView;
    public ImageView rankSailboatCheckImageView;
    public ImageView rankMotorboatCheckImageView;
    public ImageView rankHouseboatCheckImageView;
    public ImageView rankKayakCheckImageView;
    public ConstraintLayout rankAllConstraintLayout;
    public ConstraintLayout rankSailboatConstraintLayout;
    public ConstraintLayout rankMotorboatConstraintLayout;
    public ConstraintLayout rankKayakConstraintLayout;
    public ConstraintLayout rankHouseboatConstraintLayout;

    public RecyclerView rankRecyclerView;

    /**
     * Both borders are loaded by setRankTypeSelected and stay null until it runs.
     */
    Drawable greyBorder;
    Drawable orangeBorder;

    public RankingAdapter rankingAdapter;
    /**
     * Refilled from each successful response: ranking holds the general list, rankingMyPb the
     * optional personal entries, and my the user's own totals.
     */
    public ArrayList<Stat> ranking = new ArrayList<>();
    public ArrayList<Stat> rankingMyPb = new ArrayList<>();
    public Stat my = null;

    /**
     * Tab position used directly as the period; printPeriod treats 1, 2 and 3 as week, month and
     * year, and 0 or any other value as a day.
     */
    public int period = 0;
    /**
     * Number of periods back from the current one; 0 is the current period, previous clicks raise
     * it without limit and next clicks lower it to no less than 0.
     */
    public int shift = 0;
    /**
     * Holds one of the RANKING_ALL to RANKING_KAYAK values and is sent as the boatType request
     * parameter.
     */
    public int rankingBoatType = 0;
    /**
     * Starts at 0, equal to RANKING_DISTANCE, and is sent as rankingType and passed to the adapter
     * in printRanking.
     */
    public int rankingType = 0;

    /**
     * setRankBoatTypeSelected switches on these values as literals 1 to 4, so changing a value
     * here also needs that switch updated.
     */
    public static final int RANKING_ALL = 0;
    public static final int RANKING_SAILBOAT = 1;
    public static final int RANKING_MOTORBOAT = 2;
    public static final int RANKING_HOUSEBOAT = 3;
    public static final int RANKING_KAYAK = 4;
    public static final int RANKING_MAX = 3;

    public static final int RANKING_DISTANCE = 0;
    public static final int RANKING_TIME = 1;
    public static final int RANKING_AVG = 2;

    /**
     * No constant exists for a day; period 0 reaches printPeriod's default branch.
     */
    public static final int RANKING_PERIOD_WEEK = 1;
    public static final int RANKING_PERIOD_MONTH = 2;
    public static final int RANKING_PERIOD_YEAR = 3;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public StatsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the activity in AppTheme; the cloned inflater below uses it so every inflated view
        // picks up that theme.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_stats, container, false);
        MaterialToolbar toolbar = rootView.findViewById(R.id.materialToolbar);
        // Back navigation is handed to the parent bottom sheet; when there is no parent fragment
        // the click does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if(parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });


        statsCoordinatorLayout = rootView.findViewById(R.id.statsCoordinatorLayout);
        statsCoordinatorLayout.setVisibility(View.VISIBLE);

        boxRelativeLayout = rootView.findViewById(R.id.boxRelativeLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);


        tabLayout = rootView.findViewById(R.id.tabLayout);
        dayTabItem = rootView.findViewById(R.id.dayTabItem);
        weekTabItem = rootView.findViewById(R.id.weekTabItem);
        monthTabItem = rootView.findViewById(R.id.monthTabItem);
        yearTabItem = rootView.findViewById(R.id.yearTabItem);

        pagerRelativeLayout = rootView.findViewById(R.id.pagerRelativeLayout);
        pagerPreviousRelativeLayout = rootView.findViewById(R.id.pagerPreviousRelativeLayout);
        pagerPreviousImageView = rootView.findViewById(R.id.pagerPreviousImageView);
        pagerPreviousTextView = rootView.findViewById(R.id.pagerPreviousTextView);
        pagerInfoTextView = rootView.findViewById(R.id.pagerInfoTextView);
        pagerNextRelativeLayout = rootView.findViewById(R.id.pagerNextRelativeLayout);
        pagerNextTextView = rootView.findViewById(R.id.pagerNextTextView);
        pagerNextImageView = rootView.findViewById(R.id.pagerNextImageView);

        scoreTypeRelativeLayout = rootView.findViewById(R.id.scoreTypeRelativeLayout);
        scoreChevronImageView = rootView.findViewById(R.id.scoreChevronImageView);

        scoreScrollView = rootView.findViewById(R.id.scoreScrollView);

        rankAllConstraintLayout = rootView.findViewById(R.id.rankAllConstraintLayout);
        rankSailboatConstraintLayout = rootView.findViewById(R.id.rankSailboatConstraintLayout);
        rankMotorboatConstraintLayout = rootView.findViewById(R.id.rankMotorboatConstraintLayout);
        rankHouseboatConstraintLayout = rootView.findViewById(R.id.rankHouseboatConstraintLayout);
        rankKayakConstraintLayout = rootView.findViewById(R.id.rankKayakConstraintLayout);
        rankAllCheckImageView = rootView.findViewById(R.id.rankAllCheckImageView);
        rankSailboatCheckImageView = rootView.findViewById(R.id.rankSailboatCheckImageView);
        rankMotorboatCheckImageView = rootView.findViewById(R.id.rankMotorboatCheckImageView);
        rankHouseboatCheckImageView = rootView.findViewById(R.id.rankHouseboatCheckImageView);
        rankKayakCheckImageView = rootView.findViewById(R.id.rankKayakCheckImageView);

        // Matches the default rankingBoatType of RANKING_ALL before any tile is tapped.
        rankAllCheckImageView.setVisibility(View.VISIBLE);

        rankRecyclerView = rootView.findViewById(R.id.rankRecyclerView);
        // Starts empty; each successful response replaces this adapter with a new one.
        rankingAdapter = new RankingAdapter(getActivity());
        RecyclerView.LayoutManager rankLayoutManager = new LinearLayoutManager(getActivity());
        rankRecyclerView.setLayoutManager(rankLayoutManager);
        rankRecyclerView.setItemAnimator(new DefaultItemAnimator());
        rankRecyclerView.setAdapter(rankingAdapter);
        // The root height is the window height minus one and a half tab heights, the score scroll
        // height and 32dp. For example, a 2000px window, a 96px tab, a 120px scroll view and 32dp
        // at density 3 (96px) give 2000 - 48 - 96 - 120 - 96 = 1640px. The sum only makes sense
        // when these views have fixed heights in the layout, because MATCH_PARENT and WRAP_CONTENT
        // come back as negative values.
        ViewGroup.LayoutParams rootParams = (ViewGroup.LayoutParams) rootLinearLayout.getLayoutParams();
        int rootHeight = Pop.getWindowHeight(getContext());
        if(rootParams != null) {
            int scoreTypeH = scoreTypeRelativeLayout.getLayoutParams().height;
            int tabH = tabLayout.getLayoutParams().height;
            int scoreScrollH = scoreScrollView.getLayoutParams().height;
            rootParams.height = rootHeight - tabH/2 - tabH  - scoreScrollH - Pop.dpToPx(32, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(rootParams);

        // The cast requires the loader to be a direct child of a CoordinatorLayout; it gets a 60dp
        // top margin and the rest of the window height, so the two add up to the full window.
        CoordinatorLayout.LayoutParams loaderParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if(loaderParams != null) {
            loaderParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderParams);
        // swallow clicks so nothing underneath the loader reacts
        loaderConstraintLayout.setOnClickListener(v -> {});


        // Gives the error panel the same geometry as the loader, so both cover the same area when
        // shown.
        CoordinatorLayout.LayoutParams errorParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if(errorParams != null) {
            errorParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorParams);

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before the default handling runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preferences are needed by the unit conversions in printMyStats, so they are loaded
        // before the first request is started.
        if(getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        // The request runs asynchronously, so printPeriod and setListeners run before any response
        // arrives; the handler's onStart shows the loader in the meantime.
        getDataRest();
        printPeriod();
        setListeners();
    }



    public void setListeners() {

        // Each boat-type tile sets the type, moves the check mark and fetches again, keeping the
        // current period and shift.
        rankAllConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rankingBoatType = RANKING_ALL;
                setRankBoatTypeSelected();
                getDataRest();
            }
        });
        rankSailboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rankingBoatType = RANKING_SAILBOAT;
                setRankBoatTypeSelected();
                getDataRest();
            }
        });
        rankMotorboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rankingBoatType = RANKING_MOTORBOAT;
                setRankBoatTypeSelected();
                getDataRest();
            }
        });
        rankHouseboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rankingBoatType = RANKING_HOUSEBOAT;
                setRankBoatTypeSelected();
                getDataRest();
            }
        });
        rankKayakConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rankingBoatType = RANKING_KAYAK;
                setRankBoatTypeSelected();
                getDataRest();
            }
        });

        // The tab position becomes the period, but shift is not reset, so switching tabs keeps the
        // same number of periods back. For example, two weeks back becomes two months back.
        // Reselecting a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                period = tab.getPosition();
                printPeriod();
                getDataRest();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Going back one period always allows moving forward again, so the next arrow is
        // re-enabled as soon as shift is above 0, for example when it goes from 0 to 1.
        pagerPreviousRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shift++;
                if(shift > 0) {
                    pagerNextEnable(true);
                }
                printPeriod();
                getDataRest();
            }
        });
        // The shift > 0 check is what actually blocks moving past the current period;
        // pagerNextEnable only changes colours. The arrow is greyed when shift returns to 0.
        pagerNextRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shift > 0) {
                    shift--;
                    printPeriod();
                    getDataRest();
                    if(shift == 0) {
                        pagerNextEnable(false);
                    }
                }
            }
        });

        // Only shows or hides the score-type row; no request is made.
        scoreTypeRelativeLayout.setOnClickListener(v -> {
            toggleScoreTypes();
        });

    }



    /**
     * Sends the four filter fields as string parameters, so callers must update period, shift,
     * rankingBoatType or rankingType before calling.
     */
    public void getDataRest() {
        RequestParams params = new RequestParams();
        params.add("period", Integer.toString(period));
        params.add("shift", Integer.toString(shift));
        params.add("boatType", Integer.toString(rankingBoatType));
        params.add("rankingType", Integer.toString(rankingType));

        RestClient.get("stats", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Other success codes skip everything below, including hiding the loader.
                if (statusCode == 200) {
                    try {
                        // A false result shows the error panel with the generic header, and the
                        // loader is still hidden at the end of this block.
                        if (response.getBoolean("result")) {
                            // A fresh adapter per response drops every row from earlier responses;
                            // the lists are cleared below before they are refilled.
                            rankingAdapter = new RankingAdapter(getActivity());
                            rankRecyclerView.setAdapter(rankingAdapter);
                            setErrorView(false, false);
                            Gson gson = new Gson();

                            // The "my" object is required; if it is missing, getJSONObject throws
                            // JSONException, which is caught below and skips toggleLoader(false).
                            JSONObject myJSONObject = response.getJSONObject("my");
                            ranking.clear();
                            rankingMyPb.clear();
                            rankingAdapter.clearData();


                            // Gson fills the other Stat fields, then distance and speeds are
                            // overwritten from integer fields: distance is divided by 10 and then
                            // by 1000, and speeds by 10. For example, distance 123456 becomes
                            // 12.3456 and maxSpeed 85 becomes 8.5.
                            my = gson.fromJson(String.valueOf(myJSONObject), Stat.class);
                            int dist = myJSONObject.getInt("distance");
                            int maxSpeed = myJSONObject.getInt("maxSpeed");
                            int avgSpeed = myJSONObject.getInt("avgSpeed");
                            my.distance = dist / 10.0 / 1000.0;
                            my.maxSpeed = maxSpeed / 10.0;
                            my.avgSpeed = avgSpeed / 10.0;


                            // The personal list is optional; it is skipped when the key is absent
                            // or its text form is "[]" or "null", which is what org.json's
                            // getString returns for a JSON null.
                            if(response.has("my_pb")) {
                                if(!response.getString("my_pb").equals("[]") && !response.getString("my_pb").equals("null")) {

                                    JSONArray myPbJSONArray = response.getJSONArray("my_pb");

                                    // Each entry gets the same tenths conversion as "my" before it
                                    // is added.
                                    for (int i = 0; i < myPbJSONArray.length(); i++) {
                                        JSONObject myPbJSONObject = myPbJSONArray.getJSONObject(i);
                                        Stat aplStat = gson.fromJson(String.valueOf(myPbJSONObject), Stat.class);
                                        int aDist = myPbJSONObject.getInt("distance");
                                        int aMaxSpeed = myPbJSONObject.getInt("maxSpeed");
                                        int aAvgSpeed = myPbJSONObject.getInt("avgSpeed");
                                        aplStat.distance = aDist / 10.0 / 1000.0;
                                        aplStat.maxSpeed = aMaxSpeed / 10.0;
                                        aplStat.avgSpeed = aAvgSpeed / 10.0;
                                        rankingMyPb.add(aplStat);
                                    }
                                }
                            }

                            // The "ranking" key is required. The personal entries parsed above
                            // reach the adapter only in this branch, because printRanking runs
                            // only when the ranking is non-empty.
                            if (!response.getString("ranking").equals("[]")) {
                                JSONArray rankingJSONArray = response.getJSONArray("ranking");

                                for (int i = 0; i < rankingJSONArray.length(); i++) {
                                    JSONObject rankingJSONObject = rankingJSONArray.getJSONObject(i);
                                    Stat aStat = gson.fromJson(String.valueOf(rankingJSONObject), Stat.class);
                                    int dDist = rankingJSONObject.getInt("distance");
                                    int dMaxSpeed = rankingJSONObject.getInt("maxSpeed");
                                    int dAvgSpeed = rankingJSONObject.getInt("avgSpeed");
                                    aStat.distance = dDist / 10.0 / 1000.0;
                                    aStat.maxSpeed = dMaxSpeed / 10.0;
                                    aStat.avgSpeed = dAvgSpeed / 10.0;
                                    ranking.add(aStat);
                                }

                                rankingAdapter.setNoData(false);
                                printRanking();
                            } else {
                                // An empty ranking only sets the adapter's no-data flag; no rows
                                // are added.
                                rankingAdapter.setNoData(true);
                            }

                        } else {
                            setErrorView(true, false);
                        }
                        // Runs for both a true and a false result, but not when a JSONException
                        // was thrown above.
                        toggleLoader(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                // The order matters: clearing the error view makes boxRelativeLayout visible, and
                // toggleLoader(true) then hides it again behind the loader.
                setErrorView(false, false);
                toggleLoader(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }



    /**
     * Works only while the fragment is attached, because the chevron drawables are loaded from the
     * activity. A visible row is collapsed with an up chevron, and a hidden one is shown with a
     * down chevron.
     */
    public void toggleScoreTypes() {
        if(getActivity() != null) {
            if (scoreScrollView.getVisibility() == View.VISIBLE) {
                scoreScrollView.setVisibility(View.GONE);
                scoreChevronImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.chevron_up));
            } else {
                scoreScrollView.setVisibility(View.VISIBLE);
                scoreChevronImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.chevron_down));
            }
        }
    }

    /**
     * The content box uses INVISIBLE, which keeps its layout space, while the loader uses GONE
     * when hidden.
     */
    public void toggleLoader(boolean toggle) {
        if(toggle) {
            boxRelativeLayout.setVisibility(View.INVISIBLE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            boxRelativeLayout.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Builds display strings for the user's own totals. Unit ids below 2 use my.distance as is
     * with the stats_km label, and other units go through MyUnits conversion and abbreviation;
     * speeds are always converted. my must be non-null because seconds is read outside the
     * attachment check.
     */
    public void printMyStats() {

        if(getActivity() != null) {
            if(MyUnits.getUnit(sharedPreferences).id < 2) {
                String myDistStr = String.format(Locale.ENGLISH, "%.1f", my.distance) + " " + getActivity().getString(R.string.stats_km);
            } else {
                String myDistStr = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(my.distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
            }
        }

        // Splits seconds into whole hours and leftover minutes. For example, 5000 s gives
        // 5000/3600 = 1 hour and (5000 - 3600)/60 = 23 minutes, and the remaining seconds are
        // dropped.
        int hours = my.seconds / 60 / 60;
        int minutes = (my.seconds - (hours*60*60)) / 60;
        if(getActivity() != null) {
            String myTimeStr = Integer.toString(hours) + getActivity().getString(R.string.stats_hour) + " " + Integer.toString(minutes) + getString(R.string.stats_minute);
            String myMaxSpeedStr = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(my.maxSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
            String myAvgSpeedStr = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(my.avgSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
        }
    }


    /**
     * Appends rows in a fixed order: a "my stats" header (kind 1), the personal entries (kind 2),
     * then a rank header (kind 1) and the ranking entries (kind 0). Each header is added only when
     * its list is non-empty. Calling it twice without clearing the adapter would add every row
     * again.
     */
    public void printRanking() {
        if(getActivity() != null) {
            rankingAdapter.setRankingType(rankingType);
            if(rankingMyPb.size() > 0) {
                rankingAdapter.addItem(getActivity().getString(R.string.stats_my_stats), 1);
                for (Stat s : rankingMyPb) {
                    rankingAdapter.addItem(s, 2);
                }
            }
            if(ranking.size() > 0) {
                rankingAdapter.addItem(getActivity().getString(R.string.stats_rank), 1);
                for (Stat s : ranking) {
                    rankingAdapter.addItem(s, 0);
                }
            }
        }
        // Runs even when detached, so the adapter is refreshed with whatever it already holds.
        rankingAdapter.notifyDataSetChanged();
    }


    /**
     * Looks up three colours and two border drawables while attached; only the drawables are
     * stored in fields.
     */
    public void setRankTypeSelected() {

        if(getActivity() != null) {
            int blightGrey = getActivity().getColor(R.color.darkerGrey);
            int darkish = getActivity().getColor(R.color.almostBlack);
            int orangeColor = getActivity().getColor(R.color.orange);
            greyBorder = getActivity().getDrawable(R.drawable.style_border_bottom_grey_bold);
            orangeBorder = getActivity().getDrawable(R.drawable.style_border_bottom_orange_bold);
        }
    }


    /**
     * Hides every check mark and then shows the one for rankingBoatType; any value outside 1 to 4
     * shows the "all" mark.
     */
    public void setRankBoatTypeSelected() {
        rankAllCheckImageView.setVisibility(View.INVISIBLE);
        rankSailboatCheckImageView.setVisibility(View.INVISIBLE);
        rankMotorboatCheckImageView.setVisibility(View.INVISIBLE);
        rankHouseboatCheckImageView.setVisibility(View.INVISIBLE);
        rankKayakCheckImageView.setVisibility(View.INVISIBLE);
        switch(rankingBoatType) {
            case 1:
                rankSailboatCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 2:
                rankMotorboatCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 3:
                rankHouseboatCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 4:
                rankKayakCheckImageView.setVisibility(View.VISIBLE);
                break;
            default:
                rankAllCheckImageView.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Writes the label for the current period and shift, counting back from the device's current
     * date. Calendar.add rolls over month and year boundaries, so shift 14 on the month tab lands
     * one year and two months back.
     */
    public void printPeriod() {
        if(getActivity() != null) {
            // Locale.ENGLISH keeps the month digits ASCII so Integer.parseInt below can read them.
            DateFormat formatter = new SimpleDateFormat("M", Locale.ENGLISH);
            DateFormat formatYear = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            Date date = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            switch(period) {
                case RANKING_PERIOD_WEEK:
                    if(shift == 0) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_this_week));
                    } else if(shift == 1) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_prev_week));
                    } else {
                        // For two or more weeks back, the label is "- " plus the count plus the
                        // word that Names picks for that count.
                        String aPeriodInfo = "- " + shift + " " + Names.getWeeksCountName(shift);
                        pagerInfoTextView.setText(aPeriodInfo);
                    }
                    break;

                case RANKING_PERIOD_MONTH:
                    if(shift == 0) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_this_month));
                    } else if(shift == 1) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_prev_month));
                    } else {
                        // Shift 0 and 1 use fixed strings; larger shifts show the month name and
                        // year of the date that many months back.
                        c.add(Calendar.MONTH, -shift);
                        String month = formatter.format(c.getTime());
                        String year = formatYear.format(c.getTime());
                        String aPeriod = Names.getMonthName(Integer.parseInt(month), false) + " " + year;
                        pagerInfoTextView.setText(aPeriod);
                    }
                    break;

                case RANKING_PERIOD_YEAR:
                    if(shift == 0) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_this_year));
                    } else if(shift == 1) {
                        pagerInfoTextView.setText(getActivity().getString(R.string.stats_pagination_prev_year));
                    } else {
                        // The year label is simply the four-digit year that many years back.
                        c.add(Calendar.YEAR, -shift);
                        String aPeriod = formatYear.format(c.getTime());
                        pagerInfoTextView.setText(aPeriod);
                    }
                    break;

                default:
                    // Day view and any unexpected period value: the date that many days back,
                    // formatted by Names.getNiceDateWithTodayAndYesterday.
                    c.add(Calendar.DATE, -shift);
                    pagerInfoTextView.setText(Names.getNiceDateWithTodayAndYesterday(c.getTime(), true, true));
                    break;
            }
        }
    }

    /**
     * Only recolours the text and arrow, and both branches set the same chevron drawable; click
     * handling is not changed here, so the listener's shift check still decides what a tap does.
     */
    public void pagerNextEnable(boolean isEnable) {
        if(getActivity() != null) {
            if (isEnable) {
                pagerNextTextView.setTextColor(getActivity().getColor(R.color.text));
                pagerNextImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.chevron_right));
                pagerNextImageView.setColorFilter(getActivity().getColor(R.color.text));
            } else {
                pagerNextTextView.setTextColor(getActivity().getColor(R.color.textDisabled));
                pagerNextImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.chevron_right));
                pagerNextImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
            }
        }
    }




    /**
     * The error state hides the tabs, pager and content box and attaches a refresh button that
     * repeats the request with the current filters. Clearing it restores those views and removes
     * the button's listener. The headers come from static fields on MainActivity.
     */
    public void setErrorView(boolean doSet, boolean dodHostCheckError){
        if(doSet) {
            if(dodHostCheckError) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            tabLayout.setVisibility(View.GONE);
            pagerRelativeLayout.setVisibility(View.GONE);
            boxRelativeLayout.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDataRest();
                }
            });
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            pagerRelativeLayout.setVisibility(View.VISIBLE);
            boxRelativeLayout.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }


    /**
     * Delivered only while registered between onStart and onStop, in EventBus's default posting
     * mode, so it runs on whichever thread posts the event; it re-fetches with the current
     * filters.
     */
    @Subscribe
    public void onStatsRankingRefreshEvent(StatsRankingRefreshEvent event) {
        getDataRest();
    }

    /**
     * Asks the parent bottom sheet to replace this fragment with ProFragment; does nothing when
     * detached or without a parent.
     */
    @Subscribe
    public void onProCallback(ProCallback event) {
        if(getActivity() != null) {
            MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if(parentFragment != null) {
                parentFragment.replaceChildFragment(new ProFragment(), "ProFragment");
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop so no subscriber call lands after the fragment stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
