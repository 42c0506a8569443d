/*
 * Shows the user's notices in a list inside a bottom-sheet parent fragment and keeps the shared
 * Sailing lists of notices up to date. getData asks the "notices" endpoint, rebuilds Sailing's
 * noticesImp, noticesNew and noticesOld lists from the reply, and printNotifications turns them
 * into adapter rows. printNotifications then calls setAsSeen, which repeats the "notices_seen"
 * request every two seconds until it succeeds and then flags every notice as seen. A
 * NoticeClickEvent leads to setAsTapped, which reports the tap, marks the matching notice and
 * posts a NoticeOpenEvent. The fragment stays registered on the default EventBus from onCreate
 * until onDestroy.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.NotificationsAdapter;
import mobi.vallefen.callbacks.NoticeClickEvent;
import mobi.vallefen.callbacks.NoticeOpenEvent;
import mobi.vallefen.callbacks.ShowNoticesCountEvent;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Notice;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    public static final String TAG = "NotificationsFragment";

    /**
     * Themed wrapper built from the activity with AppTheme; the cloned localInflater uses it, so
     * the layout inflates with that theme whatever theme the host uses.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public SharedPreferences sharedPreferences;

    /**
     * Set to true by setAsTapped for notice types 2 to 5, and for type 8 when the regatta is
     * found; nothing in this class resets it.
     */
    public boolean action = false;

    View rootView;
    LinearLayout rootLinearLayout;
    RecyclerView listRecyclerView;
    ConstraintLayout loaderConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    public NotificationsAdapter notificationsAdapter;
    LinearLayoutManager layoutManager;

    public NotificationsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before any view exists and lasts until onDestroy, so click events are
        // received for the whole fragment lifetime, not only while the view is shown.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_notifications, container, false);
        MaterialToolbar toolbar = (MaterialToolbar) rootView.findViewById(R.id.materialToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the parent to be null or a MenuBottomSheetDialogFragment; any
                // other parent type throws ClassCastException here.
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) NotificationsFragment.this.getParentFragment();
                if(parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        rootLinearLayout = (LinearLayout) rootView.findViewById(R.id.rootLinearLayout);
        listRecyclerView = (RecyclerView) rootView.findViewById(R.id.listRecyclerView);
        loaderConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = (TextView) rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = (Button) rootView.findViewById(R.id.errorRefreshButton);

        // The adapter is created empty; rows appear only when printNotifications runs after a
        // successful getData.
        notificationsAdapter = new NotificationsAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listRecyclerView.setLayoutManager(layoutManager);
        listRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listRecyclerView.setAdapter(notificationsAdapter);
        getData(true);

        ViewGroup.LayoutParams layoutParamsRoot = rootLinearLayout.getLayoutParams();
        int nScreenHeight = Pop.getWindowHeight(getContext());
        if (layoutParamsRoot != null) {
            // The root is sized to the window height minus 60 dp. For example, if
            // Pop.getWindowHeight returns 2000 and Pop.dpToPx returns 180, the height becomes
            // 1820.
            layoutParamsRoot.height = nScreenHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(layoutParamsRoot);

        // This cast requires the loader's parent to be a CoordinatorLayout; the top margin equals
        // the amount taken off the height, so the overlay fills the window below that 60 dp band.
        CoordinatorLayout.LayoutParams layoutParamsLoader = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        nScreenHeight = Pop.getWindowHeight(getContext());
        if (layoutParamsLoader != null) {
            layoutParamsLoader.height = nScreenHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParamsLoader.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(layoutParamsLoader);
        // An empty click listener makes the loader clickable, so it absorbs taps instead of
        // passing them to the list beneath it while loading.
        loaderConstraintLayout.setOnClickListener(v -> { });

        // This reuses nScreenHeight from the loader step; the error overlay gets the same height
        // and top margin as the loader.
        CoordinatorLayout.LayoutParams layoutParamsError = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (layoutParamsError != null) {
            layoutParamsError.height = nScreenHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParamsError.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(layoutParamsError);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides any earlier error, then sends a GET to "notices"; the latitude and longitude go in as
     * x and y only when Sailing has a current location.
     */
    public void getData(boolean fromView) {
        setErrorView(false, false);
        RequestParams rp = new RequestParams();
        rp.put("sys", 2);
        rp.put("seen", true);
        rp.put("max_type", 8);
        if(Sailing.getInstance().currentLocation != null) {
            Location userLocation = Sailing.getInstance().currentLocation;
            rp.put("x", userLocation.getLatitude());
            rp.put("y", userLocation.getLongitude());
        }

        RestClient.get("notices", rp, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The loader dims the list rather than hiding it (bInstant false), so old rows
                // stay visible during a refresh.
                setErrorView(false, false);
                toggleLoader(true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if(statusCode == 200) {
                        if(json.getBoolean("result")) {
                            // The three shared lists are emptied before parsing, so a refresh
                            // replaces the previous notices instead of adding to them.
                            Sailing.getInstance().noticesImp.clear();
                            Sailing.getInstance().noticesNew.clear();
                            Sailing.getInstance().noticesOld.clear();
                            Gson gson = new Gson();
                            // "notices" is either the empty array text "[]" or an object with
                            // "important", "new" and "seen" keys. Each key holds "[]" or an array,
                            // and the check relies on getString returning an array in its text
                            // form. A missing key throws JSONException.
                            if(!json.getString("notices").equals("[]")) {
                                JSONObject jObj = json.getJSONObject("notices");
                                if (!jObj.getString("important").equals("[]")) {
                                    JSONArray objA = jObj.getJSONArray("important");
                                    for (int i = 0; i < objA.length(); i++) {
                                        JSONObject objItem = objA.getJSONObject(i);
                                        // Gson fills the notice from the item's fields; sendTime
                                        // and latitude/longitude are then set through the setters.
                                        // If any of those keys is missing, parsing stops with
                                        // JSONException, the error view shows, and the lists keep
                                        // the notices added so far.
                                        Notice notice = gson.fromJson(String.valueOf(objItem), Notice.class);
                                        notice.setTime(objItem.getString("sendTime"));
                                        notice.setLocation(objItem.getString("latitude"), objItem.getString("longitude"));
                                        Sailing.getInstance().noticesImp.add(notice);
                                    }
                                }
                                if(!jObj.getString("new").equals("[]")) {
                                    JSONArray objA = jObj.getJSONArray("new");
                                    for (int i = 0; i < objA.length(); i++) {
                                        JSONObject objItem = objA.getJSONObject(i);
                                        Notice notice = gson.fromJson(String.valueOf(objItem), Notice.class);
                                        notice.setTime(objItem.getString("sendTime"));
                                        notice.setLocation(objItem.getString("latitude"), objItem.getString("longitude"));
                                        Sailing.getInstance().noticesNew.add(notice);
                                    }
                                }
                                if(!jObj.getString("seen").equals("[]")) {
                                    JSONArray objA = jObj.getJSONArray("seen");
                                    for (int i = 0; i < objA.length(); i++) {
                                        JSONObject objItem = objA.getJSONObject(i);
                                        Notice notice = gson.fromJson(String.valueOf(objItem), Notice.class);
                                        notice.setTime(objItem.getString("sendTime"));
                                        notice.setLocation(objItem.getString("latitude"), objItem.getString("longitude"));
                                        Sailing.getInstance().noticesOld.add(notice);
                                    }
                                }

                                // The count event is posted once all three lists are rebuilt, so
                                // listeners see the final numbers before the rows are added.
                                EventBus.getDefault().post(new ShowNoticesCountEvent());
                                notificationsAdapter.setNoData(false, true);
                                printNotifications();
                            } else {
                                // With no notices at all, the adapter shows its empty state, and
                                // setAsSeen is not called, because only printNotifications calls
                                // it.
                                notificationsAdapter.setNoData(true, true);
                            }
                        } else {
                            setErrorView(true, false);
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    setErrorView(true, false);
                }
                // Runs after every path through onSuccess, including non-200 statuses and parse
                // errors, so the loader never stays up after a response.
                toggleLoader(false, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                // The loader is hidden before the error is set because toggleLoader(false) makes
                // the list visible and setErrorView(true) must hide it afterwards. The
                // no-connection header is chosen when Pop.isHostOk rejects the exception message.
                toggleLoader(false, false);
                setErrorView(true, !Pop.isHostOk(t.getMessage()));
                super.onFailure(statusCode, headers, t, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                toggleLoader(false, false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, response, t);
            }
        });
    }

    /**
     * Reports that the user has viewed the notices, sending no parameters. Only a 200 reply with a
     * true "result" updates the local flags. A false result, a JSON error or either failure
     * callback schedules another attempt after 2000 ms, with no limit on retries. A non-200
     * success status does nothing and stops the retries.
     */
    public void setAsSeen() {
        RequestParams rp = new RequestParams();
        RestClient.get("notices_seen", rp, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                if(statusCode == 200) {
                    try {
                        boolean result = json.getBoolean("result");
                        if(result) {
                            // Every notice in all three groups is marked seen locally only after
                            // the server confirms it, and the count event then lets listeners
                            // recount.
                            for(int i = 0; i < Sailing.getInstance().noticesImp.size(); i++) {
                                Sailing.getInstance().noticesImp.get(i).seen = true;
                            }
                            for(int i = 0; i < Sailing.getInstance().noticesNew.size(); i++) {
                                Sailing.getInstance().noticesNew.get(i).seen = true;
                            }
                            for(int i = 0; i < Sailing.getInstance().noticesOld.size(); i++) {
                                Sailing.getInstance().noticesOld.get(i).seen = true;
                            }
                            EventBus.getDefault().post(new ShowNoticesCountEvent());
                        } else {
                            // Each retry uses a one-shot Timer. The task cancels its own timer so
                            // the timer thread ends, then calls setAsSeen on the UI thread only
                            // while the fragment is still attached to an activity.
                            Timer timer = new Timer();
                            TimerTask tt = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    if(getActivity() != null) {
                                        getActivity().runOnUiThread(() -> setAsSeen());
                                    }
                                }
                            };
                            timer.schedule(tt, 2000);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Timer timer = new Timer();
                        TimerTask tt = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(() -> setAsSeen());
                                }
                            }
                        };
                        timer.schedule(tt, 2000);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                // Network failures retry in the same way as a false result, two seconds later.
                super.onFailure(statusCode, headers, t, json);
                Timer timer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> setAsSeen());
                        }
                    }
                };
                timer.schedule(tt, 2000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                super.onFailure(statusCode, headers, response, t);
                Timer timer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> setAsSeen());
                        }
                    }
                };
                timer.schedule(tt, 2000);
            }
        });
    }

    /**
     * With bToggle true, the loader appears over the list, which is either hidden (bInstant true)
     * or dimmed to half opacity. With bToggle false, the list is restored to visible at full
     * opacity whatever state it was in, and the loader is removed from layout.
     */
    public void toggleLoader(boolean bToggle, boolean bInstant) {
        if(bToggle) {
            if(bInstant) {
                listRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                listRecyclerView.setAlpha(0.5f);
            }
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            listRecyclerView.setVisibility(View.VISIBLE);
            listRecyclerView.setAlpha(1f);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reports a tap on notice id to "notice_tap" and, on a 200 reply with a true result, updates
     * the shared lists and may open the notice. The type argument is passed on unchanged in
     * NoticeOpenEvent, but the branch is chosen by the stored notice's own type. Failures are only
     * passed to the superclass, with no retry.
     */
    public void setAsTapped(Integer id, Integer type) {
        RequestParams rp = new RequestParams();
        rp.put("id", id);
        RestClient.get("notice_tap", rp, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if(statusCode == 200 ) {
                        boolean result = json.getBoolean("result");
                        if(result) {
                            Notice notice = null;
                            // All three lists are searched and every notice with a matching id is
                            // marked tapped. If the id appears in more than one group, notice ends
                            // up as the last match in the order important, new, seen.
                            for(int i = 0; i < Sailing.getInstance().noticesImp.size(); i++) {
                                if(Sailing.getInstance().noticesImp.get(i).id.equals(id)) {
                                    Sailing.getInstance().noticesImp.get(i).tapped = true;
                                    notice = Sailing.getInstance().noticesImp.get(i);
                                }
                            }
                            for(int i = 0; i < Sailing.getInstance().noticesNew.size(); i++) {
                                if(Sailing.getInstance().noticesNew.get(i).id.equals(id)) {
                                    Sailing.getInstance().noticesNew.get(i).tapped = true;
                                    notice = Sailing.getInstance().noticesNew.get(i);
                                }
                            }
                            for(int i = 0; i < Sailing.getInstance().noticesOld.size(); i++) {
                                if(Sailing.getInstance().noticesOld.get(i).id.equals(id)) {
                                    Sailing.getInstance().noticesOld.get(i).tapped = true;
                                    notice = Sailing.getInstance().noticesOld.get(i);
                                }
                            }
                            // The count event is posted even when no notice matched the id.
                            EventBus.getDefault().post(new ShowNoticesCountEvent());

                            if(notice != null) {
                                // This cast has the same rule as the toolbar's: the parent must be
                                // null or a MenuBottomSheetDialogFragment.
                                MenuBottomSheetDialogFragment bottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                                switch (notice.type) {
                                    // A type 1 notice opens only when it has a url; without one,
                                    // the tap is recorded but the sheet stays open.
                                    case 1:
                                        if(notice.url != null) {
                                            if (bottomSheetDialogFragment != null) {
                                                bottomSheetDialogFragment.dismiss();
                                            }
                                            // In each branch the sheet is dismissed before the
                                            // open event is posted, so whatever handles the event
                                            // runs with the menu already closed.
                                            EventBus.getDefault().post(new NoticeOpenEvent(id, type));
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                        action = true;
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                        }
                                        EventBus.getDefault().post(new NoticeOpenEvent(id, type));
                                        break;
                                    case 6:
                                    case 7:
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                        }
                                        EventBus.getDefault().post(new NoticeOpenEvent(id, type));
                                        break;
                                    // A type 8 notice sets action only when Sailing finds the
                                    // regatta with the notice's idObject, but it is dismissed and
                                    // opened either way. Types not listed in the cases only get
                                    // the tapped flag and the count event.
                                    case 8:
                                        if(Sailing.getInstance().getRegattaById(notice.idObject) != null) {
                                            action = true;
                                        }
                                        if (bottomSheetDialogFragment != null) {
                                            bottomSheetDialogFragment.dismiss();
                                        }
                                        EventBus.getDefault().post(new NoticeOpenEvent(id, type));
                                        break;

                                }
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                super.onFailure(statusCode, headers, t, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                super.onFailure(statusCode, headers, response, t);
            }
        });
    }

    /**
     * bSet true swaps the list for the error overlay, using the no-connection header when
     * bNoConnection is true, and wires the refresh button to getData. bSet false does the reverse
     * and removes the listener, so the button does nothing while it is hidden.
     */
    public void setErrorView(boolean bSet, boolean bNoConnection) {
        if(bSet) {
            if(bNoConnection) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            listRecyclerView.setVisibility(RecyclerView.GONE);
            errorConstraintLayout.setVisibility(ConstraintLayout.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getData(true);
                }
            });
        } else {
            listRecyclerView.setVisibility(RecyclerView.VISIBLE);
            errorConstraintLayout.setVisibility(ConstraintLayout.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Adds rows to the adapter from the shared lists. Header strings are added with 1 and -1, and
     * notices with 0 and their group index: 0 for important, 1 for new, 2 for seen. It does
     * nothing when the fragment is not attached, because getString needs an activity.
     */
    public void printNotifications() {
        if (getActivity() != null) {
            if (Sailing.getInstance().noticesImp.size() > 0) {
                notificationsAdapter.addItem(getString(R.string.notifications_header_important), 1, -1);
                for (Notice notice : Sailing.getInstance().noticesImp) {
                    notificationsAdapter.addItem(notice, 0, 0);
                }
            }
            if(Sailing.getInstance().noticesNew.size() > 0) {
                notificationsAdapter.addItem(getString(R.string.notifications_header_new), 1, -1);
                for(Notice notice : Sailing.getInstance().noticesNew) {
                    notificationsAdapter.addItem(notice, 0, 1);
                }
            }
            // The seen group gets a header only when another group has rows. The header is "older"
            // when there are new notices and "others" otherwise. For example, 2 important, 0 new
            // and 3 seen give: important header, 2 rows, others header, 3 rows. With only seen
            // notices, they appear with no header.
            if (Sailing.getInstance().noticesOld.size() > 0 &&
                    (Sailing.getInstance().noticesImp.size() > 0 || Sailing.getInstance().noticesNew.size() > 0)) {
                if(Sailing.getInstance().noticesNew.size() > 0) {
                    notificationsAdapter.addItem(getString(R.string.notifications_header_older), 1, -1);
                } else {
                    notificationsAdapter.addItem(getString(R.string.notifications_header_others), 1, -1);
                }
            }
            if (Sailing.getInstance().noticesOld.size() > 0) {
                for (Notice notice : Sailing.getInstance().noticesOld) {
                    notificationsAdapter.addItem(notice, 0, 2);
                }
            } else if(Sailing.getInstance().noticesImp.isEmpty() && Sailing.getInstance().noticesNew.isEmpty() && Sailing.getInstance().noticesOld.isEmpty()) {
                notificationsAdapter.setNoData(true, false);
            }
            // Seen is reported only after the rows are added, and only from this path, so an empty
            // reply never marks anything seen.
            setAsSeen();
        }
    }

    /**
     * With EventBus's default thread mode this runs on the posting thread; setAsTapped only starts
     * the request and then returns.
     */
    @Subscribe
    public void onNoticeClickEvent(NoticeClickEvent event) {
        setAsTapped(event.id, event.type);
    }

}
