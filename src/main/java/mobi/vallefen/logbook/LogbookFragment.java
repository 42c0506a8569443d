/*
 * Shows the user's recorded traces as a paged list from the "history" endpoint, with a date header
 * row placed before each earlier day, and lets the user open, delete, group or ungroup traces.
 * onCreateView builds the views, then either reprints traces already held in memory or calls
 * getData(true). getData parses each page into the shared traces list and calls printHistory,
 * which appends only the rows not yet shown. A scroll listener asks for the next page when the
 * list reaches its end. EventBus events from rows and dialogs lead to the details screen,
 * deleteTrace, groupData or ungroupData, and each of these ends by reloading or reprinting the
 * list.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.LogbookAdapter;
import mobi.vallefen.callbacks.DeleteTraceCallback;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.GroupEvent;
import mobi.vallefen.callbacks.LongClickEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Trace;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFragment extends Fragment {
    public static final String TAG = "LogbookFragment";

    View rootView;
    /**
     * Wraps the activity with AppTheme so that localInflater inflates the layout with that theme
     * whatever theme the host uses.
     */
    Context contextThemeWrapper;
    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    LayoutInflater localInflater;
    /**
     * Midnight of the day of the last header printed, or of today before any header. printHistory
     * moves it only backwards, and a header is added only when a trace's day falls before it.
     */
    Calendar c;
    RecyclerView listRecyclerView;

    LinearLayoutManager layoutManager;
    LogbookAdapter logbookAdapter;
    /**
     * Set once the server answers with an empty traces array, which stops scroll paging.
     * getData(true) resets it.
     */
    Boolean allTraces = false;
    /**
     * Set by the scroll listener before a next-page request and cleared when that request ends.
     * While it is true, toggleLoader does nothing, so paging never hides the list behind the
     * loader.
     */
    boolean isLoading = false;
    /**
     * Id of the last trace received, sent as the "last" parameter so the server returns the page
     * after it. A value of 0 asks for the first page.
     */
    int last = 0;
    /**
     * Number of traces already added to the adapter. printHistory starts from this index so rows
     * are never added twice.
     */
    int listItemsCount = 0;
    /**
     * Number of date header rows in the adapter. The scroll check subtracts it to turn an adapter
     * position into a count of traces.
     */
    int headersCount = 0;

    /**
     * Kept in the fragment rather than in the view, so it survives a recreated view and
     * onCreateView can reprint it without a new request.
     */
    ArrayList<Trace> traces = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and unregistered in onDestroy, so events can
        // arrive while no view exists. Some handlers check getView() for that reason.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflaterMain, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflaterMain.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_logbook, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back is left to the parent bottom sheet. When the fragment has no such
                // parent, the click does nothing.
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = ((MenuBottomSheetDialogFragment) getParentFragment());

                if (menuBottomSheetDialogFragment != null) {
                    menuBottomSheetDialogFragment.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);

        listRecyclerView = rootView.findViewById(R.id.listRecyclerView);
        logbookAdapter = new LogbookAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listRecyclerView.setLayoutManager(layoutManager);
        listRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listRecyclerView.setAdapter(logbookAdapter);
        listRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load the next page once the list has been scrolled to its last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Paging starts only after at least two traces have been printed and no
                    // request is running.
                    if (!isLoading && listItemsCount > 1) {
                        // Example: 20 traces and 3 headers fill adapter positions 0 to 22. With
                        // position 22 visible, 22 + 1 - 3 = 20 equals listItemsCount, so the next
                        // page is requested.
                        if (layoutManager.findLastVisibleItemPosition() + 1 - headersCount == listItemsCount) {

                            if (!allTraces) {
                                // Set before the request so that further idle events don't start a
                                // duplicate, and so that getData's loader calls are skipped.
                                isLoading = true;

                                getData(false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        // The new adapter is empty, so the counters and the day calendar are reset and every held
        // trace is printed again from index 0.
        if (traces.size() > 0) {
            listItemsCount = 0;
            headersCount = 0;
            c = Calendar.getInstance();
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            printHistory();
        } else {
            getData(true);
        }

        ViewGroup.LayoutParams layoutParams = rootLinearLayout.getLayoutParams();
        // The list is given the window height less 60 dp.
        int height = Pop.getWindowHeight(getContext());
        if (layoutParams != null) {
            layoutParams.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(layoutParams);

        // The cast requires the loader's parent to be a CoordinatorLayout. The loader gets the
        // same height as the list and a 60 dp top margin, so it covers the area below the top 60
        // dp.
        CoordinatorLayout.LayoutParams layoutParams2 = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int height2 = Pop.getWindowHeight(getContext());
        if (layoutParams2 != null) {
            layoutParams2.height = height2 - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParams2.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(layoutParams2);
        loaderConstraintLayout.setOnClickListener(view -> {
            // Swallows clicks so they don't reach the views underneath the loader
        });

        // The error overlay is sized and offset in the same way as the loader.
        CoordinatorLayout.LayoutParams layoutParams3 = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (layoutParams3 != null) {
            layoutParams3.height = height2 - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParams3.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(layoutParams3);

        return rootView;
    }

    /**
     * Requests one page of traces. With resetCounter true, it first drops all held traces and
     * adapter rows and starts again from the first page at today's midnight. With false, it asks
     * for the page after last and appends to the list.
     */
    public void getData(boolean resetCounter) {
        setErrorView(false, false);

        if (resetCounter) {
            traces.clear();
            logbookAdapter.clearData();
            last = 0;
            listItemsCount = 0;
            headersCount = 0;
            allTraces = false;

            c = Calendar.getInstance();
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        }

        RequestParams params = new RequestParams();
        params.put("last", last);
        // The response is read as a JSON object holding a boolean "result" and a "traces" array.
        RestClient.get("history", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            // An empty page is detected by comparing the array's string form with
                            // "[]".
                            if (!response.getString("traces").equals("[]")) {
                                JSONArray tracesJSONArray = response.getJSONArray("traces");
                                for (int i = 0; i < tracesJSONArray.length(); i++) {
                                    JSONObject trace = tracesJSONArray.getJSONObject(i);
                                    Trace trace_obj = new Trace();

                                    trace_obj.id = trace.getInt("id");
                                    trace_obj.distance = (double) trace.getInt("distance");
                                    // Speeds arrive as integers in tenths, so 57 becomes 5.7.
                                    // Distance is only widened to a double.
                                    trace_obj.avgSpeed = trace.getInt("avgSpeed") / 10.0;
                                    trace_obj.maxSpeed = trace.getInt("maxSpeed") / 10.0;
                                    trace_obj.seconds = trace.getInt("seconds");
                                    trace_obj.pausesSeconds = trace.getInt("pausesSeconds");

                                    // A start value that fails to parse is logged, and the trace's
                                    // start is left unset.
                                    if (trace.has("start")) {
                                        String startDateTime = trace.getString("start");
                                        DateFormat sdf = Names.SIMPLE_DATE_TIME_FORMAT;

                                        try {
                                            Date date1 = sdf.parse(startDateTime);
                                            trace_obj.start = date1;
                                        } catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    if (trace.has("end")) {
                                        String endDateTime = trace.getString("end");
                                        DateFormat sdf = Names.SIMPLE_DATE_TIME_FORMAT;

                                        try {
                                            Date date1 = sdf.parse(endDateTime);
                                            trace_obj.end = date1;
                                        } catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    if (trace.has("idBoatType")) {
                                        trace_obj.boatType = trace.getInt("idBoatType");
                                    }

                                    if (trace.has("boatName")) {
                                        trace_obj.boatName = trace.getString("boatName");
                                    }

                                    // niceDate is built from start and is later compared in
                                    // onGroupEvent to pick the traces of one day.
                                    trace_obj.waterObjects = trace.getString("names");
                                    trace_obj.niceDate = Names.getNiceDate(trace_obj.start, true, true);
                                    trace_obj.parentTrace = trace.getBoolean("parent");

                                    // A JSON null reads back as the string "null". Skipping it
                                    // keeps getInt from throwing, which would drop the rest of the
                                    // page into the catch.
                                    if (trace.has("idParentUserTrace") && !trace.getString("idParentUserTrace").equals("null")) {
                                        trace_obj.idParentUserTrace = trace.getInt("idParentUserTrace");
                                    }

                                    if (trace.has("idRace") && !trace.getString("idRace").equals("null")) {
                                        trace_obj.idRace = trace.getInt("idRace");
                                    }

                                    traces.add(trace_obj);
                                    // The last trace in the array sets the paging cursor, so the
                                    // next request continues from the server's own order.
                                    last = trace_obj.id;
                                }

                                // printHistory appends only the traces from this page, because
                                // listItemsCount still counts the earlier ones.
                                logbookAdapter.setNoData(false, true);
                                printHistory();
                            } else { // No more data
                                allTraces = true;

                                // The no-data row is shown only when a first page comes back
                                // empty, not when paging has simply reached the end.
                                if (!isLoading) {
                                    logbookAdapter.setNoData(true, true);
                                }
                            }
                        } else {
                            // A false result shows the generic error view, whose button reloads
                            // from the start.
                            setErrorView(true, false);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                        setErrorView(true, false);
                    }
                }

                // The loader is hidden while isLoading is still set, so after a paging request the
                // call does nothing. This matches onStart, which also showed no loader for paging.
                toggleLoader(false, false);
                isLoading = false;
            }

            @Override
            public void onStart() {
                // Shows the full loader only for requests that are not paging, because
                // toggleLoader is skipped while isLoading is true.
                setErrorView(false, false);
                toggleLoader(true, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Unlike onSuccess, isLoading is cleared first, so the loader is hidden even after
                // a paging request fails.
                isLoading = false;

                toggleLoader(false, false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
                isLoading = false;

                toggleLoader(false, false);
                // Shows the no-connection header when Pop.isHostOk rejects the throwable's
                // message, and the generic header otherwise.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Appends trace rows from index listItemsCount on, inserting a date header whenever a trace's
     * day is earlier than c. Example: with c at today's midnight, a trace from today adds no
     * header. A trace from two days ago adds a header for that day and moves c to it, and further
     * traces from that same day add none.
     */
    public void printHistory() {
        // c is null after deleteTrace resets the list, so printing starts again from today's
        // midnight.
        if (c == null) {
            c = Calendar.getInstance();
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        }

        //Add data
        if (traces.size() > 0) {
            for (int i = listItemsCount; i < traces.size(); i++) {
                //if data before current date display header
                Calendar cTemp = Calendar.getInstance();
                cTemp.setTime(traces.get(i).start);
                // Truncates the trace's start to its day so that it can be compared with c.
                cTemp.set(cTemp.get(Calendar.YEAR), cTemp.get(Calendar.MONTH), cTemp.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                // Because c only moves backwards, headers come out only as days decrease, so the
                // list reads as newest first.
                if (c.after(cTemp)) {
                    c.setTime(cTemp.getTime());
                    logbookAdapter.addItem(c.getTime(), 1);
                    headersCount++;
                }

                logbookAdapter.addItem(traces.get(i), 0);
            }

            // Marks every held trace as printed, so the next call adds only traces appended after
            // this one.
            listItemsCount = traces.size();
        }
    }

    public void toggleLoader(boolean show, boolean full) {
        // Does nothing during paging, so the list stays visible while the next page loads.
        if (!isLoading) {
            if (show) {

                listRecyclerView.setVisibility(View.GONE);
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            } else {
                listRecyclerView.setVisibility(View.VISIBLE);
                loaderConstraintLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setErrorView(boolean display, boolean host_error) { // host_error: the host could not be reached
        if (display) {
            if (host_error) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }

            listRecyclerView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            // The refresh button has a listener only while the error view is shown. It reloads
            // from the first page.
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getData(true);
                }
            });
        } else {
            listRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            // Clearing the listener stops a hidden button from starting a reload.
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Asks the server to delete one trace by id. On a true result, it removes the trace locally
     * and rebuilds the adapter from the traces that remain.
     */
    public void deleteTrace(int id, Integer pos) {
        RequestParams params = new RequestParams();
        params.put("id", id);

        RestClient.post("history_trace_delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200) {
                        if (response.getBoolean("result")) {
                            // Only the first trace with a matching id is removed.
                            for (int i = 0; i < traces.size(); i++) {
                                if (traces.get(i).id == id) {
                                    traces.remove(i);
                                    break;
                                }
                            }

                            // The list is printed again from the traces left, as onCreateView
                            // does: the event's position may belong to an earlier print.
                            logbookAdapter.clearData();
                            listItemsCount = 0;
                            headersCount = 0;
                            // Clearing c makes printHistory restart its date headers from today,
                            // so a removed day's header doesn't remain.
                            c = null;
                            printHistory();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after any success response, including a false result, so the loader shown
                // in onStart is always hidden.
                toggleLoader(false, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isLoading = false;
                toggleLoader(false, false);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isLoading = false;
                toggleLoader(false, false);
                super.onFailure(statusCode, headers, responseString, throwable);

                // When the fragment is detached there is no activity, and the alert is skipped.
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onStart() {
                toggleLoader(true, false);
            }
        });
    }

    /**
     * Posts a comma-separated id list to group those traces on the server. On a true result, it
     * reloads the whole list from the first page, because grouping changes which traces the server
     * returns.
     */
    public void groupData(String ids) {
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        RestClient.post("history_group", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            // A full reload also resets the paging cursor and the day calendar.
                            getData(true);
                        } else {
                            if (getActivity() != null) {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                toggleLoader(false, true);
            }

            @Override
            public void onStart() {
                toggleLoader(true, true);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false, true);

                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, true);
                super.onFailure(statusCode, headers, responseString, throwable);

                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * Mirrors groupData against the ungroup endpoint. On success it reloads from the first page,
     * and on a false result or a failure it shows the same alert.
     */
    public void ungroupData(String ids) {
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        RestClient.post("history_ungroup", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            getData(true);
                        } else {
                            if (getActivity() != null) {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                toggleLoader(false, true);
            }

            @Override
            public void onStart() {
                toggleLoader(true, true);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false, true);

                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, true);
                super.onFailure(statusCode, headers, responseString, throwable);

                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    AppMessage.displaySimpleAlert(fragmentManager, getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * Opens the details screen for the tapped trace inside the parent sheet. It does nothing when
     * there is no activity or no such parent.
     */
    @Subscribe
    public void onDetailsEvent(DetailsEvent detailsEvent) {
        if (detailsEvent.trace != null) {
            if (getActivity() != null) {
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                if (menuBottomSheetDialogFragment != null) {
                    menuBottomSheetDialogFragment.replaceChildFragment(new LogbookDetailsFragment(detailsEvent.trace, detailsEvent.pos), "LogbookDetailsFragment");
                }
            }
        }
    }

    @Subscribe
    public void onGroupEvent(GroupEvent groupEvent) {
        // Collects the ids of held traces whose niceDate equals the event's, skipping ids that are
        // not positive. For example, ids 12 and 15 give "12,15". When nothing matches, an empty
        // string is still sent.
        int counter = 0;
        StringBuilder ids = new StringBuilder();
        for (Trace trace : traces) {
            if (groupEvent.niceDate.equals(trace.niceDate) && trace.id > 0) {
                if (counter > 0) {
                    ids.append(",");
                }

                ids.append(trace.id);
                counter++;
            }
        }

        // Any mode other than "group" leads to ungrouping.
        if (groupEvent.mode.equals("group")) {
            groupData(ids.toString());
        } else {
            ungroupData(ids.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, which pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onDeleteTraceCallback(DeleteTraceCallback data) {
        // A confirmation (flagged back) is the details screen's to pass on while that screen hides
        // the list; one asked from the list itself deletes at once.
        if (!data.back || getView() != null) {
            // The trace id and list position are passed on as the event carries them.
            deleteTrace(data.idTrace, data.pos);
        }
    }

    @Subscribe
    public void onLongClickEvent(LongClickEvent event) {
        // A long press on a row asks before deleting the trace.
        if (getActivity() != null && getView() != null) {
            AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.logbook_delete_alert),
                    event.trace.id, event.pos, AppMessage.DELETE_TRACE_ACTION);
        }
    }
}
