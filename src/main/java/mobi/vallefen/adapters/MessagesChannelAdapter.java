/*
 * Feeds a RecyclerView with a list of Message objects, one row per message showing sender name,
 * text, time and avatar. Items are appended or inserted through addItem and every change triggers
 * a full notifyDataSetChanged. Avatars of senders with a photo are loaded by Glide from a backend
 * URL built with the REST client's token; others get a default image. Long-pressing a row posts a
 * ChannelEvent with that message on the default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ChannelEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Message;

import org.greenrobot.eventbus.EventBus;

public class MessagesChannelAdapter extends RecyclerView.Adapter<MessagesChannelAdapter.ViewHolder> {
    private static final int ITEM = 0;
    private static final int NO_ITEM = 1;
    private Context context;
    private ArrayList<Message> itemData;

    public MessagesChannelAdapter(Context context) {
        this.itemData = new ArrayList<Message>();
        this.context = context;
    }


    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        switch (viewType) {

            case ITEM:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_user_all, parent, false);
                vh = new ViewHolder(v, ITEM);
                break;
            default:
                View noData = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_no_data, parent, false);
                vh = new ViewHolder(noData, NO_ITEM);
                break;
        }
        return vh;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case ITEM:
                // Any position reaching here is within the list, since ITEM is only reported while
                // the list is not empty.
                final Message messageItem = itemData.get(position);

                // Messages flagged as the current user's show a localized label instead of the
                // sender's name.
                if (messageItem.me) {
                    holder.nameTextView.setText(context.getString(R.string.messages_me));
                } else {
                    holder.nameTextView.setText(messageItem.name);
                }

                if (messageItem.message != null) {
                    holder.messageTextView.setText(messageItem.message);
                } else {
                    // The text is cleared explicitly so a recycled row does not keep the previous
                    // message's text.
                    holder.messageTextView.setText("");
                }
                holder.dateTextView.setText(messageItem.messageTimeString());

                if (messageItem.isPhoto) {
                    // The URL carries the current RestClient token and the sender's uid as query
                    // parameters.
                    String uri = RestClient.backend("https://rest.app.example/user_image.jpg?token=") + RestClient.token + "&id=" + messageItem.uid;
                    Glide.with(context).load(uri)
                            .placeholder(R.drawable.ic_no_user_image).signature(new Pop.IntegerVersionSignature()).into(holder.otherAvatarCircleImageView);

                } else {
                    // Cancels any pending load on this recycled view first, so an earlier photo
                    // request cannot replace the default image set next.
                    Glide.with(context).clear(holder.otherAvatarCircleImageView);
                    holder.otherAvatarCircleImageView.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_no_user_image));
                }

                holder.rootConstraintLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getDefault().post(new ChannelEvent(messageItem));
                        // Returning false leaves the long click unconsumed after the event is
                        // posted.
                        return false;
                    }
                });

                break;
            case NO_ITEM:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // NO_ITEM is returned only when the list is empty, in which case the count is 0 and no row
        // is bound.
        if (getItemCount() > 0)
            return ITEM;
        else
            return NO_ITEM;
    }


    @Override
    public int getItemCount() {
        return itemData.size();
    }

    public void addItem(Message data) {
        itemData.add(data);
        notifyDataSetChanged();
    }

    /**
     * Inserts at the index and shifts later messages down, e.g. position 0 puts the message first;
     * an index above the current size makes the list throw.
     */
    public void addItem(Message data, int position) {
        itemData.add(position, data);
        notifyDataSetChanged();
    }


    public void clearData() {
        itemData.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever a message is inserted before others.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rootConstraintLayout;
        CircleImageView otherAvatarCircleImageView;
        TextView nameTextView;
        TextView dateTextView;
        TextView messageTextView;

        /**
         * Views are looked up only for ITEM holders; a no-data holder keeps every field null.
         */
        ViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case ITEM:
                    rootConstraintLayout = (ConstraintLayout) view
                            .findViewById(R.id.rootConstraintLayout);
                    nameTextView = (TextView) view
                            .findViewById(R.id.nameTextView);
                    dateTextView = (TextView) view
                            .findViewById(R.id.dateTextView);
                    messageTextView = (TextView) view
                            .findViewById(R.id.messageTextView);
                    otherAvatarCircleImageView = (CircleImageView) view
                            .findViewById(R.id.otherAvatarCircleImageView);
            }
        }
    }
}
