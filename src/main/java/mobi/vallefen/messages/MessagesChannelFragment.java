/*
 * Shows one channel's messages inside a MenuBottomSheetDialogFragment. onCreateView builds a
 * bottom-up list, and onViewCreated then asks RestClient for channel_messages; the reply refills
 * the adapter, with each message's time parsed into a date. The channel comes from the constructor
 * or, after the fragment is recreated, from the saved state as JSON. It must therefore be set
 * before onCreateView reads its name and getDataRest reads its id. The fragment listens on the
 * default EventBus only between onStart and onStop, and a ChannelEvent can replace it with a
 * private chat.
 */
package mobi.vallefen.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;

import mobi.vallefen.R;
import mobi.vallefen.adapters.MessagesChannelAdapter;
import mobi.vallefen.callbacks.ChannelEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Channel;
import mobi.vallefen.models.objects.Message;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one channel: its messages, newest at the bottom, from GET channel_messages. A long press
 * on another user's message opens a private chat with its author.
 */
public class MessagesChannelFragment extends Fragment {
    public final static String TAG = "MessagesChannelFragment";

    public View rootView;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public ConstraintLayout loaderConstraintLayout;
    public RecyclerView messagesRecyclerView;
    public TextView noMessagesTextView;
    public MessagesChannelAdapter messagesChannelAdapter;

    /**
     * Saved as Gson JSON under "channel" and read back in onCreate. onCreateView and getDataRest
     * dereference it, so it must be non-null by the time the view is built.
     */
    public Channel channel;

    /**
     * No-argument constructor, which the system uses when it recreates the fragment; the channel
     * is then restored from the saved state in onCreate.
     */
    public MessagesChannelFragment() {
    }

    public MessagesChannelFragment(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no channel came through the constructor and the saved string exists,
        // so a channel passed in is never overwritten.
        if (channel == null && savedInstanceState != null && savedInstanceState.getString("channel") != null) {
            channel = new Gson().fromJson(savedInstanceState.getString("channel"), Channel.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (channel != null) {
            outState.putString("channel", new Gson().toJson(channel));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the activity in AppTheme and inflates with a clone of the inflater bound to that
        // wrapper, so the layout is styled by AppTheme whatever the host's theme is.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_messages_channel, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent is taken to be the hosting sheet; with no parent the back arrow does
                // nothing.
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (menuBottomSheetDialogFragment != null) menuBottomSheetDialogFragment.navigateBack();
            }
        });
        materialToolbar.setTitle(channel.name);

        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        noMessagesTextView = rootView.findViewById(R.id.noMessagesTextView);
        messagesRecyclerView = rootView.findViewById(R.id.messagesRecyclerView);
        messagesChannelAdapter = new MessagesChannelAdapter(getContext());

        // The server sends the newest message first, so the list is drawn from the bottom up.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setReverseLayout(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        messagesRecyclerView.setAdapter(messagesChannelAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetches only after the views exist, because the response handlers write to the loader,
        // the adapter and the empty-list text.
        getDataRest();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a ChannelEvent posted while the fragment is stopped
        // does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Loads the channel's messages; the reply holds them in "messages", in the form of the
     * messages call.
     */
    public void getDataRest() {
        RequestParams requestParams = new RequestParams();
        // The channel's numeric id goes as the "id" request parameter.
        requestParams.add("id", Integer.toString(channel.id));

        RestClient.get("channel_messages", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The loader shown here is hidden again on both the success path and the failure
                // path.
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                loaderConstraintLayout.setVisibility(View.GONE);
                try {
                    // A status other than 200, or a result that is not true, leaves the list and
                    // the empty text as they were. A missing key throws JSONException, which is
                    // only logged.
                    if (statusCode == 200 && response.getBoolean("result")) {
                        Gson gson = new Gson();
                        // Cleared before refilling so that a repeated load does not duplicate
                        // rows.
                        messagesChannelAdapter.clearData();
                        JSONArray jsonArrayMessages = response.getJSONArray("messages");
                        for (int i = 0; i < jsonArrayMessages.length(); i++) {
                            JSONObject jsonObjectMessage = jsonArrayMessages.getJSONObject(i);
                            // Gson fills the message's fields from this object; the date is set
                            // separately below from "time".
                            Message message = gson.fromJson(String.valueOf(jsonObjectMessage), Message.class);
                            String timeString = jsonObjectMessage.getString("time");
                            // org.json returns a JSON null from getString as the text "null", so
                            // it is compared as a string. Such a message, like one whose time
                            // fails to parse, keeps no date.
                            if (!timeString.equals("null")) {
                                try {
                                    message.date = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT.parse(timeString);
                                }
                                catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Added in server order; with the reversed layout the first item, the
                            // newest, sits at the bottom.
                            messagesChannelAdapter.addItem(message);
                        }
                        // An empty array shows the no-messages text; any message hides it.
                        noMessagesTextView.setVisibility(jsonArrayMessages.length() == 0 ? View.VISIBLE : View.GONE);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes the JSON variant to the string variant, so both kinds of failure hide the
                // loader and show the same alert.
                onFailure(statusCode, headers, "", throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loaderConstraintLayout.setVisibility(View.GONE);
                // Checked because the reply can arrive after the fragment has left its activity.
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * Long press on a message (MessagesChannelAdapter): uid is its author.
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        // Ignores messages the user wrote (me) and events that arrive while the fragment is
        // detached.
        if (!event.message.me && getActivity() != null) {
            MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (menuBottomSheetDialogFragment != null) {
                // Passes the author's uid, photo flag and name, and replaces this fragment in the
                // parent's child stack under the tag "MessagesUserFragment".
                menuBottomSheetDialogFragment.replaceChildFragment(new MessagesUserFragment(event.message.uid, event.message.isPhoto, event.message.name, null, "MenuBottomSheetDialogFragment"), "MessagesUserFragment");
            }
        }
    }
}
