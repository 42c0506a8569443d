/*
 * A one-to-one chat screen with another user: it shows the conversation in a reversed list, loads
 * older pages over REST as the user scrolls, and sends and receives live messages over a
 * WebSocket. onCreate restores the user fields and marks that user's newest message notification
 * as clicked; onCreateView builds and sizes the views; onViewCreated opens the socket. Socket
 * frames either report a mute state, deliver a batch of messages, or deliver one new message
 * placed at the top of the list. The messages list and listItemsCount are shared by the REST
 * handler, the socket handler and printMessages, which only hands the adapter entries beyond
 * listItemsCount. When the socket closes, retryConnect schedules a reconnect after 5 seconds
 * unless the chat is muted or the view is being torn down.
 */
package mobi.vallefen.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.MessagesUserAdapter;
import mobi.vallefen.callbacks.MessagesBadgeEvent;
import mobi.vallefen.callbacks.NotificationMessageOpenEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.KeyboardUtils;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Message;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.realmObjects.RMNotification;
import mobi.vallefen.sail.ChooseBottomSheetDialogFragment;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;
import mobi.vallefen.sail.UserBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesUserFragment extends Fragment {
    public final static String TAG = "MessagesUserFragment";
    public SharedPreferences sharedPreferences;

    /**
     * Passed to the adapter through setIsPhoto when the view is created.
     */
    public boolean isPhoto = false;

    /**
     * Identity of the other user; set by a constructor or restored from saved state in onCreate.
     */
    public String name;
    public String boatName;
    public int id;

    /**
     * Overlay shown until the first batch of messages arrives, from REST or from the socket.
     */
    public ConstraintLayout loaderConstraintLayout;
    public View rootView;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public LinearLayout rootUserLinearLayout;
    public EditText messageEditText;
    public RecyclerView messagesRecyclerView;
    public MessagesUserAdapter messagesUserAdapter;
    ViewTreeObserver.OnGlobalLayoutListener obs;

    public TextView sendTextView;
    /**
     * Created in socketConnect and replaced by a new client on every reconnect.
     */
    public WebSocketClient socket;

    /**
     * Stays true until the first socket frame arrives, and is set again before each reconnect; the
     * send button does nothing while it is true.
     */
    public boolean connecting = true;
    /**
     * Set in the REST handler's onStart and cleared on success or failure, so a scroll cannot
     * start a second page request while one is running.
     */
    public boolean isLoading = false;
    LinearLayoutManager layoutManager;
    /**
     * Number of Message entries already given to the adapter; printMessages starts adding from
     * this index. It is set to 1 when only the placeholder row is shown.
     */
    public int listItemsCount = 0;
    /**
     * Newest message at index 0, because socket messages are inserted at the front, and older REST
     * pages appended at the end; the last element's id is the paging cursor.
     */
    public ArrayList<Message> messages = new ArrayList<>();
    /**
     * Set once a REST page adds nothing, which stops further paging.
     */
    public boolean allMessages = false;
    /**
     * Cancelled in onOpen and onDestroyView and replaced in retryConnect, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    Timer timer = new Timer();
    /**
     * Reconnect task built in socketConnect and run once by retryConnect's timer.
     */
    TimerTask timerTask;

    /**
     * Says which bottom sheet opened this screen; the toolbar back button uses it to pick the
     * parent to cast to.
     */
    public String fromTAG = "";
    /**
     * Set in onDestroyView so that the socket's onClose does not schedule a reconnect.
     */
    public boolean closing = false;
    /**
     * Set from a socket frame or by mute and unmute; the toolbar menu click calls whichever is the
     * opposite of the current value.
     */
    boolean muted = false;

    RelativeLayout sendMessageRelativeLayout;

    /**
     * Used when the framework recreates the fragment; the fields are then filled from the saved
     * state in onCreate.
     */
    public MessagesUserFragment() {
    }

    public MessagesUserFragment(User user, String fromTAG) {
        id = user.id;
        isPhoto = user.photo;
        name = user.name;
        boatName = user.boatName;
        this.fromTAG = fromTAG;
    }

    public MessagesUserFragment(int id, boolean isPhoto, String name, String boatName, String fromTAG) {
        this.id = id;
        this.isPhoto = isPhoto;
        this.name = name;
        this.boatName = boatName;
        this.fromTAG = fromTAG;
    }

    /**
     * Saves the user fields so that onCreate can restore them when the fragment is recreated
     * through the no-argument constructor.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("id", id);
        outState.putBoolean("isPhoto", isPhoto);
        outState.putString("name", name);
        outState.putString("boatName", boatName);
        outState.putString("fromTAG", fromTAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            isPhoto = savedInstanceState.getBoolean("isPhoto");
            name = savedInstanceState.getString("name");
            boatName = savedInstanceState.getString("boatName");
            fromTAG = savedInstanceState.getString("fromTAG", "");
        }

        // Finds this user's type 3 notifications, newest first by time, and marks only the newest
        // one as clicked. With none stored, nothing is written.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMNotification> rmNotifications = realm.where(RMNotification.class)
                .equalTo("id", id)
                .equalTo("type", 3)
                .sort("time", Sort.DESCENDING)
                .findAll();

        if (rmNotifications.size() > 0) {
            RMNotification rmNotification = rmNotifications.first();
            if (rmNotification != null) {
                realm.beginTransaction();
                // The flag is set and written with insertOrUpdate inside one transaction, so the
                // change is committed together.
                rmNotification.realmSet$clicked(true);
                realm.insertOrUpdate(rmNotification);
                realm.commitTransaction();
            }
        }

        // Closes the Realm instance opened above; the result objects are not used after this.
        realm.close();

        EventBus.getDefault().post(new NotificationMessageOpenEvent());

        // The token for socketConnect is read from these preferences; with no activity they stay
        // null and socketConnect opens no socket.
        if (getActivity() != null)
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated with the app theme through a cloned inflater, whatever the host's
        // current theme is.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_messages_user, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent fragment is cast according to fromTAG; any other value of fromTAG
                // makes the back button do nothing.
                if (fromTAG.equals("MenuBottomSheetDialogFragment")) {
                    MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                    if (menuBottomSheetDialogFragment != null) menuBottomSheetDialogFragment.navigateBack();
                } else if (fromTAG.equals("ChooseBottomSheetDialogFragment")) {
                    ChooseBottomSheetDialogFragment chooseBottomSheetDialogFragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                    if (chooseBottomSheetDialogFragment != null) chooseBottomSheetDialogFragment.navigateBack();
                } else if (fromTAG.equals("UserBottomSheetDialogFragment")) {
                    UserBottomSheetDialogFragment userBottomSheetDialogFragment = (UserBottomSheetDialogFragment) getParentFragment();
                    if (userBottomSheetDialogFragment != null) userBottomSheetDialogFragment.navigateBack();
                }
            }
        });
        // Toggles the mute state over REST; the icon and the list change only once the server
        // confirms.
        materialToolbar.setOnMenuItemClickListener(menuItem -> {
            if (muted) {
                unmute(menuItem);
            } else {
                mute(menuItem);
            }
            return false;
        });
        materialToolbar.setTitle(name);

        //wykrywanie klawiatury
        rootUserLinearLayout = rootView.findViewById(R.id.rootUserLinearLayout);

        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        //recycler
        messagesRecyclerView = rootView.findViewById(R.id.messagesRecyclerView);
        messagesUserAdapter = new MessagesUserAdapter(getContext());
        messagesUserAdapter.setIsPhoto(isPhoto);

        messageEditText = rootView.findViewById(R.id.messageEditText);
        sendTextView = rootView.findViewById(R.id.sendTextView);
        sendMessageRelativeLayout = rootView.findViewById(R.id.sendMessageRelativeLayout);

        //layout manager
        layoutManager = new LinearLayoutManager(getContext());
        // In reverse layout position 0 sits at the bottom, so the newest message (index 0) shows
        // at the bottom and the highest position, the oldest message, at the top.
        layoutManager.setReverseLayout(true);

        messagesRecyclerView.setLayoutManager(layoutManager);
        // Input stays disabled until the socket delivers its first frame.
        messageEditText.setEnabled(false);
        messagesRecyclerView.setAdapter(messagesUserAdapter);

        //onClick
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only when the first frame has arrived, the socket is open and the box has
                // text. The text goes out as a raw frame and nothing is added to the list here, so
                // the list changes only when a frame arrives in onMessage.
                if (!connecting && socket != null && socket.isOpen() && !messageEditText.getText().toString().isEmpty()) {
                    Message message = new Message();
                    message.message = messageEditText.getText().toString().trim();
                    messageEditText.setText(""); //czyszczenie inputu
                    socket.send(message.message);
                }
            }
        });

        //onScroll
        messagesRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads an older page when scrolling stops with the oldest item in view. Example:
                // with 20 items and last visible position 19, 19 + 1 == 20, so getDataRest runs.
                // The check listItemsCount > 1 leaves out the single placeholder row.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading) {
                    if (listItemsCount > 1) {
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        if (lastVisibleItemPosition + 1 == listItemsCount) {
                            if (!allMessages)
                                getDataRest();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Lowers the badge by one and keeps it at zero or above: a count of 3 posts 2, a count of
        // 0 posts 0.
        int countNotifications = 0;
        if (MainActivity.messagesCount > 0) countNotifications = MainActivity.messagesCount - 1;
        EventBus.getDefault().post(new MessagesBadgeEvent(countNotifications));

        // The root column is the window height minus 50dp, the height of the send bar.
        CoordinatorLayout.LayoutParams rootLinearLayoutLayoutParams = (CoordinatorLayout.LayoutParams) rootUserLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (rootLinearLayoutLayoutParams != null) rootLinearLayoutLayoutParams.height = height - Pop.dpToPx(50, getResources().getDisplayMetrics());
        rootUserLinearLayout.setLayoutParams(rootLinearLayoutLayoutParams);

        // The loader starts 80dp below the top and fills the rest of the window, so the toolbar
        // stays visible above it.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int height1 = Pop.getWindowHeight(getContext());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = height1 - Pop.dpToPx(80, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // swallow clicks so they don't reach the views below the loader
        loaderConstraintLayout.setOnClickListener(v -> {
        });

        // The send bar is fixed at 50dp and kept at the bottom centre of the coordinator.
        CoordinatorLayout.LayoutParams sendMessageParams = new CoordinatorLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sendMessageParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sendMessageParams.height = Pop.dpToPx(50, getResources().getDisplayMetrics());
        sendMessageRelativeLayout.setLayoutParams(sendMessageParams);

        // While the keyboard is shown, the root column height becomes the root view height minus
        // the bottom of the visible frame. Example: a 2000px root with visible bottom 1200 gives
        // 800. When the keyboard hides, the window height minus 50dp is restored. The same params
        // object captured above is changed each time.
        KeyboardUtils.setKeyboardVisibilityListener(getActivity(), new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    Rect r = new Rect();
                    rootUserLinearLayout.getWindowVisibleDisplayFrame(r);
                    int softKeyboardHeight = 0;
                    int screenHeight = rootUserLinearLayout.getRootView().getHeight();
                    softKeyboardHeight = screenHeight - r.bottom;
                    if (rootLinearLayoutLayoutParams != null) rootLinearLayoutLayoutParams.height = softKeyboardHeight;

                    rootUserLinearLayout.setLayoutParams(rootLinearLayoutLayoutParams);
                } else {
                    if (getContext() != null) {
                        int height = Pop.getWindowHeight(getContext());
                        if (rootLinearLayoutLayoutParams != null) rootLinearLayoutLayoutParams.height = height - Pop.dpToPx(50, getResources().getDisplayMetrics());
                        rootUserLinearLayout.setLayoutParams(rootLinearLayoutLayoutParams);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The socket is opened only after the views exist, because its handlers change them.
        socketConnect(id);
    }

    @Override
    public void onDestroyView() {
        // closing is set before the socket is closed, so the onClose callback sees it and
        // retryConnect does nothing.
        closing = true;
        timer.cancel();
        if (socket != null) socket.close();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard if it is still open for the input box, then removes the visibility
        // listener added in onCreateView.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && messageEditText != null) imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }

        KeyboardUtils.removeKeyboardVisibilityListener(getActivity());
    }

    /**
     * wysyłanie zapytania do bazy danych o dane
     */
    public void getDataRest() {
        // Without loaded messages no cursor is sent; otherwise "last" is the id of the oldest
        // loaded message, the last element of messages.
        RequestParams requestParams = new RequestParams();
        requestParams.add("id", Integer.toString(id));
        if (messages.size() > 0) {
            requestParams.add("last", Integer.toString(messages.get(messages.size() - 1).id));
        }

        RestClient.get("messages", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200 && response.getBoolean("result")) {
                        // The size before parsing shows whether this page added anything; an empty
                        // page sets allMessages.
                        int prevSize = messages.size();

                        Gson gson = new Gson();
                        JSONArray jsonArrayMessages = response.getJSONArray("messages");
                        for (int i = 0; i < jsonArrayMessages.length(); i++) {
                            JSONObject jsonObjectMessage = jsonArrayMessages.getJSONObject(i);
                            Message message = gson.fromJson(String.valueOf(jsonObjectMessage), Message.class);
                            // A JSON null time is read back as the text "null" and leaves the date
                            // unset; a time that fails to parse also leaves it unset. REST pages
                            // use SIMPLE_DATE_TIME_FORMAT as it is, while socket frames use
                            // MESSAGES_SIMPLE_DATE_TIME_FORMAT set to UTC.
                            String timeString = jsonObjectMessage.getString("time");
                            if (!timeString.equals("null")) {
                                DateFormat simpleDateFormat = Names.SIMPLE_DATE_TIME_FORMAT;
                                try {
                                    message.date = simpleDateFormat.parse(timeString);
                                }
                                catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            messages.add(message);
                        }
                        if (messages.size() <= prevSize)
                            allMessages = true;

                        loaderConstraintLayout.setVisibility(View.GONE);

                        // Appends only the entries past listItemsCount, so messages loaded before
                        // stay where they are.
                        printMessages();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success and after a JSON error, so paging is not left blocked.
                isLoading = false;
            }

            @Override
            public void onStart() {
                isLoading = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                isLoading = false;
            }
        });
    }

    /**
     * połączenie z socket
     * @param userId int
     */
    public void socketConnect(int userId) {
        // With no stored token, or no preferences, no socket is created and no reconnect task is
        // built.
        String token = "";
        if (sharedPreferences != null)
            token = sharedPreferences.getString("token", "");

        if (!token.isEmpty()) {
            URI uri = null;
            try {
                // The token and the other user's id go in the query string of the socket URI.
                uri = new URI(RestClient.backend("ws://app-host.example:9001/users?token=") + token + "&user=" + Integer.toString(userId));
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (uri != null) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Origin", "http://www.app-host.example");
                socket = new WebSocketClient(uri, headers) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        // Stops a pending reconnect once a connection opens.
                        timer.cancel();
                        timer.purge();
                    }

                    @Override
                    public void onMessage(String message) {
                        // Runs on the socket thread: any frame, even an empty one, ends the
                        // connecting state, and views are changed only through runOnUiThread.
                        connecting = false;

                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageEditText.setEnabled(true); //włącz klawiaturę
                            }
                        });

                        Gson gson = new Gson();
                        if (!message.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                // Three frame shapes are handled: a non-null "muted" flag; a
                                // "type" key with a "messages" array for a batch; or "messages"
                                // alone, as an object holding one message under "0" or as an array
                                // whose first element is used. Other frames are ignored.
                                if (jsonObject.has("muted") && !jsonObject.isNull("muted")) {
                                    muted = jsonObject.getBoolean("muted");

                                    if (muted) {
                                        // muted is already true here, so the onClose callback that
                                        // follows skips its retry.
                                        socket.close();

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loaderConstraintLayout.setVisibility(View.GONE);

                                                messagesUserAdapter.setMuted(true);

                                                // Shows the placeholder row (view type 2) in place
                                                // of the conversation and hides the send bar.
                                                messagesUserAdapter.addItem(new Message(), 2);
                                                listItemsCount = 1;

                                                sendMessageRelativeLayout.setVisibility(View.GONE);

                                                printMessages();
                                            }
                                        });
                                    }
                                }
                                else if (jsonObject.has("type")) {
                                    // The batch is appended to messages on the socket thread and
                                    // shown on the UI thread, where printMessages adds only the
                                    // new entries.
                                    JSONArray jsonArrayMessages = jsonObject.getJSONArray("messages");
                                    for (int i = 0; i < jsonArrayMessages.length(); i++) {
                                        JSONObject jsonObjectMessage = jsonArrayMessages.getJSONObject(i);
                                        Message m = gson.fromJson(String.valueOf(jsonObjectMessage), Message.class);
                                        String timeString = jsonObjectMessage.getString("time");
                                        if (!timeString.equals("null")) {
                                            DateFormat simpleDateFormat = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT;
                                            // The UTC time zone is set on the shared format
                                            // instance, so it stays UTC for other code that uses
                                            // it.
                                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            try {
                                                m.date = simpleDateFormat.parse(timeString);
                                            }
                                            catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        messages.add(m);
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loaderConstraintLayout.setVisibility(View.GONE);

                                            printMessages();
                                        }
                                    });
                                }
                                else if (jsonObject.has("messages")) {
                                    if (jsonObject.optJSONObject("messages") != null) {
                                        JSONObject messagesJsonObject = jsonObject.getJSONObject("messages");
                                        int type = messagesJsonObject.getInt("type");

                                        JSONObject jsonObjectMessage = messagesJsonObject.getJSONObject("0");
                                        // Only type 1 is handled; an object frame with any other
                                        // type changes nothing.
                                        if (type == 1) {
                                            Message m = gson.fromJson(String.valueOf(jsonObjectMessage), Message.class);
                                            String timeString = jsonObjectMessage.getString("time");
                                            if (!timeString.equals("null")) {
                                                DateFormat simpleDateFormat = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT;
                                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                try {
                                                    m.date = simpleDateFormat.parse(timeString);
                                                }
                                                catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // New messages go to the front of the list and to
                                            // adapter position 0 with view type 4; listItemsCount
                                            // goes up by one so the count matches the entries
                                            // already shown.
                                            messages.add(0, m);

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    messagesUserAdapter.addItem(m, 4, 0);

                                                    listItemsCount++;
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        // If no messages were loaded, the adapter is cleared first
                                        // to drop the placeholder row. This task is queued on the
                                        // UI thread before the one that adds the message, so the
                                        // two run in that order.
                                        boolean wasEmpty = messages.size() == 0;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (wasEmpty) messagesUserAdapter.clearData();
                                            }
                                        });

                                        JSONArray jsonArrayMessages = jsonObject.getJSONArray("messages");

                                        // Only the first element of the array is read; any further
                                        // elements are skipped.
                                        JSONObject jsonObjectMessage = jsonArrayMessages.getJSONObject(0);
                                        Message m = gson.fromJson(String.valueOf(jsonObjectMessage), Message.class);
                                        String timeString = jsonObjectMessage.getString("time");
                                        if (!timeString.equals("null")) {
                                            DateFormat simpleDateFormat = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT;
                                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            try {
                                                m.date = simpleDateFormat.parse(timeString);
                                            }
                                            catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        messages.add(0, m);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                messagesUserAdapter.addItem(m, 4, 0);

                                                listItemsCount++;
                                            }
                                        });
                                    }
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        // Called on every close, including closes started by this class;
                        // retryConnect itself decides whether to reconnect.
                        retryConnect();
                    }

                    @Override
                    public void onError(Exception ex) {
                    }
                };

                socket.connect();

                // Reconnects only if the socket is still not open when the task runs;
                // socketConnect then builds a new task for the next retry.
                timerTask = new TimerTask() {
                    public void run() {
                        if (!socket.isOpen()) {
                            connecting = true;
                            socketConnect(userId);
                        }
                    }
                };
            }
        }
    }

    /**
     * wyświetlenie komunikatów, zamiana listy obiektów Message w listę kompatybilną z adapterem
     */
    public void printMessages() {
        // Example: with 30 messages and listItemsCount 20, indexes 20 to 29 are added and the
        // count becomes 30. An empty list adds the placeholder row instead and sets the count to
        // 1.
        if (messages.size() > 0) {
            for (int i = listItemsCount; i < messages.size(); i++) {
                messagesUserAdapter.addItem(messages.get(i), 4);
            }

            listItemsCount = messages.size();
        }
        else {
            messagesUserAdapter.addItem(new Message(), 2);

            listItemsCount = 1;
        }
    }

    /**
     * w razie błędu połączenia ponawianie połączenia po 5 sekundach
     */
    public void retryConnect() {
        // Called from onClose on the socket thread. A muted chat or a closing view does not
        // reconnect.
        if (!muted && !closing) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageEditText.setEnabled(false);

                    // The alert is skipped after the state is saved, where showing a fragment
                    // would not be allowed.
                    if (getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_reconnect), 1);
                    }
                }
            });

            // A new Timer is needed because the previous one was cancelled in onOpen; it runs the
            // stored reconnect task once after 5000 ms.
            timer = new Timer();
            timer.schedule(timerTask, 5000);
        }
    }

    /**
     * wyciszenie użytkownika
     */
    public void mute(MenuItem item) {
        RequestParams requestParams = new RequestParams();
        // The same endpoint handles mute and unmute; the "mute" value 1 mutes and 0 unmutes.
        requestParams.put("id", id);
        requestParams.put("mute", 1);
        RestClient.post("mute_user", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200 && response.getBoolean("result")) {
                        // muted is set before the socket closes, so the onClose retry is skipped.
                        muted = true;

                        messagesUserAdapter.setMuted(true);

                        if (getActivity() != null)
                            item.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.volume_up));

                        socket.close();

                        // The conversation is replaced by the placeholder row and the send bar is
                        // hidden, the same view as when a frame reports muted.
                        messagesUserAdapter.clearData();
                        messagesUserAdapter.setMuted(true);

                        messagesUserAdapter.addItem(new Message(), 2);
                        listItemsCount = 1;

                        sendMessageRelativeLayout.setVisibility(View.GONE);

                        printMessages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * zdjęcie wyciszenia
     */
    public void unmute(MenuItem item) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", id);
        requestParams.put("mute", 0);
        RestClient.post("mute_user", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200 && response.getBoolean("result")) {
                        muted = false;

                        if (getActivity() != null) item.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.volume_off));

                        messagesUserAdapter.setMuted(false);

                        // Clears the list, the local messages and the counter, so the new
                        // connection's first frame rebuilds the conversation from nothing.
                        messagesUserAdapter.clearData();
                        messages.clear();
                        listItemsCount = 0;

                        if (socket.isOpen()) {
                            socket.close();
                        }

                        sendMessageRelativeLayout.setVisibility(View.VISIBLE);

                        // connecting is reset before reconnecting, so the send button stays
                        // inactive until the first frame of the new socket arrives.
                        connecting = true;
                        socketConnect(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }
}
