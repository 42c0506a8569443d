/*
 * Feeds a RecyclerView chat list from two parallel lists, one of messages and one of row types;
 * addItem and clearData each change both together, so index i in both describes row i.
 * getItemViewType reads the stored row type, onCreateViewHolder inflates the layout for it, the
 * ViewHolder looks up only the views that layout has, and onBindViewHolder fills them from the
 * message at the same index. The photo and muted flags are plain fields read during binding. Their
 * setters do not notify the list, so a change shows only when rows are next bound.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Message;

public class MessagesUserAdapter extends RecyclerView.Adapter<MessagesUserAdapter.ViewHolder> {

    /**
     * Row type codes stored in rowType and passed back as viewType. onCreateViewHolder,
     * onBindViewHolder and the ViewHolder treat any code other than ME_ITEM, OTHER_ITEM and
     * ALL_ITEM as the no-message row, and MUTED is one such code.
     */
    public static final int ME_ITEM = 0;
    public static final int OTHER_ITEM = 1;
    public static final int NO_ITEM = 2;
    public static final int MUTED = 3;
    public static final int ALL_ITEM = 4;

    private Context context;
    /**
     * Read in onBindViewHolder for OTHER_ITEM and ALL_ITEM rows. It chooses between loading the
     * sender avatar from the backend and showing the placeholder drawable.
     */
    private boolean isPhoto;
    /**
     * Messages in display order, kept the same length as rowType. getItemCount counts this list.
     */
    private ArrayList<Message> itemData = new ArrayList<Message>();
    private ArrayList<Integer> rowType = new ArrayList<>();
    /**
     * Only the no-message row reads this. When it is true, that row shows the muted text.
     */
    boolean muted = false;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public MessagesUserAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Maps a view type to a layout and passes the same type to the ViewHolder, which decides which
     * child views get looked up. Inflating with attachToRoot false leaves attaching the view to
     * RecyclerView.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder vh = null;

        switch (viewType) {
            case ME_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_user_me, parent, false);

                vh = new ViewHolder(v, ME_ITEM);
                break;
            case OTHER_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_user_other, parent, false);

                vh = new ViewHolder(v, OTHER_ITEM);
                break;
            case ALL_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_user_all, parent, false);

                vh = new ViewHolder(v, ALL_ITEM);
                break;
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_messages_user_no_item, parent, false);

                vh = new ViewHolder(v, NO_ITEM);
                break;
        }

        return vh;
    }

    /**
     * Switches on the row's type and touches only the holder fields that type's ViewHolder filled.
     * The fields for the other types are null there.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // get element from dataset at this position
        // replace content of the view with that element
        int itemType = this.getItemViewType(position);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/simple-line-icons.otf");

        Message currentMessage;

        switch (itemType) {
            case ME_ITEM:
                // A null message text is shown as empty, so a recycled row does not keep the
                // previous message's text.
                currentMessage = itemData.get(position);

                // set message text
                if (currentMessage.message != null)
                    holder.messageTextView.setText(currentMessage.message);
                else
                    holder.messageTextView.setText("");

                holder.dateTextView.setText(currentMessage.messageTimeString());

                break;
            case OTHER_ITEM:
                currentMessage = itemData.get(position);

                if (isPhoto) {
                    String userImageUrl;
                    // The avatar URL adds the session token and the sender's sid as query
                    // parameters to the backend address. The signature object given to Glide
                    // becomes part of its cache key for this image.
                    userImageUrl = RestClient.backend("https://rest.sailing-app.example/user_image.jpg") + "?token=" + RestClient.token + "&id=" + currentMessage.sid;

                    Glide.with(context)
                            .load(userImageUrl)
                            .placeholder(R.drawable.ic_no_user_image)
                            .signature(new Pop.IntegerVersionSignature())
                            .into(holder.otherAvatarCircleImageView);
                } else
                    holder.otherAvatarCircleImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_no_user_image));

                // set message text
                if (currentMessage.message != null)
                    holder.messageTextView.setText(currentMessage.message);
                else
                    holder.messageTextView.setText("");

                // This runs after the isPhoto field check and targets the same avatar view. Here
                // the choice is made by the message's own isPhoto flag.
                if (currentMessage.isPhoto) {
                    String userImageUrl;
                    userImageUrl = RestClient.backend("https://rest.sailing-app.example/user_image.jpg") + "?token=" + RestClient.token + "&id=" + currentMessage.sid;

                    Glide.with(context)
                            .load(userImageUrl)
                            .placeholder(R.drawable.ic_no_user_image)
                            .signature(new Pop.IntegerVersionSignature())
                            .into(holder.otherAvatarCircleImageView);
                } else
                    holder.otherAvatarCircleImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_no_user_image));

                holder.dateTextView.setText(currentMessage.messageTimeString());
                break;
            case ALL_ITEM:
                currentMessage = itemData.get(position);

                // set sender name
                if (currentMessage.me) {
                    // For the user's own messages the row shows the localized label from
                    // R.string.messages_me instead of the stored sender name.
                    holder.nameTextView.setText(context.getString(R.string.messages_me));
                } else {
                    holder.nameTextView.setText(currentMessage.name);
                }

                if (isPhoto) {
                    String userImageUrl;
                    userImageUrl = RestClient.backend("https://rest.sailing-app.example/user_image.jpg") + "?token=" + RestClient.token + "&id=" + currentMessage.sid;

                    Glide.with(context)
                            .load(userImageUrl)
                            .placeholder(R.drawable.ic_no_user_image)
                            .signature(new Pop.IntegerVersionSignature())
                            .into(holder.otherAvatarCircleImageView);
                } else
                    holder.otherAvatarCircleImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_no_user_image));

                // set message text
                if (currentMessage.message != null)
                    holder.messageTextView.setText(currentMessage.message);
                else
                    holder.messageTextView.setText("");

                if (currentMessage.isPhoto) {
                    String userImageUrl;
                    userImageUrl = RestClient.backend("https://rest.sailing-app.example/user_image.jpg") + "?token=" + RestClient.token + "&id=" + currentMessage.sid;

                    Glide.with(context)
                            .load(userImageUrl)
                            .placeholder(R.drawable.ic_no_user_image)
                            .signature(new Pop.IntegerVersionSignature())
                            .into(holder.otherAvatarCircleImageView);
                } else {
                    // Clearing cancels any Glide request still bound to this recycled avatar view.
                    // Without it, a load that finishes late could replace the placeholder set on
                    // the next line.
                    Glide.with(context).clear(holder.otherAvatarCircleImageView);
                    holder.otherAvatarCircleImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_no_user_image));
                }

                holder.dateTextView.setText(currentMessage.messageTimeString());
                break;
            default:
                // Text is set only when muted. Otherwise the text from the inflated layout stays.
                if (muted) {
                    holder.noMessageInfoTextView.setText(context.getString(R.string.messages_user_muted));
                }

                break;
        }
    }

    /**
     * An empty list returns NO_ITEM without reading rowType. Otherwise position must be a valid
     * index into rowType, which matches itemData in length.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.getItemCount() > 0) {
            return rowType.get(position).intValue();
        } else return NO_ITEM;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves. A row's id therefore changes whenever an item is
        // inserted before it.
        return position;
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    /**
     * Appends to both lists at the same end and then rebinds every row.
     */
    public void addItem(Message item, int type) {
        itemData.add(item);
        rowType.add(type);
        notifyDataSetChanged();
    }

    /**
     * Inserts into both lists at the same index so they stay aligned. ArrayList throws
     * IndexOutOfBoundsException when atPosition is negative or greater than the current size.
     */
    public void addItem(Message item, int type, int atPosition) {
        itemData.add(atPosition, item);
        rowType.add(atPosition, type);
        notifyDataSetChanged();
    }

    /**
     * Empties both lists and refreshes, leaving zero rows.
     */
    public void clearData() {
        itemData.clear();
        rowType.clear();
        this.notifyDataSetChanged();
    }

    public void setIsPhoto(boolean isPhoto) {
        this.isPhoto = isPhoto;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView;
        TextView dateTextView;
        TextView nameTextView;
        TextView noMessageInfoTextView;
        CircleImageView otherAvatarCircleImageView;

        /**
         * Looks up only the views that the layout for this type contains, and fields for other
         * types stay null. For example, nameTextView is set only for ALL_ITEM, so binding must
         * switch on the same type.
         */
        ViewHolder(View v, int type) {
            super(v);
            switch (type) {
                case ME_ITEM:
                    messageTextView = v.findViewById(R.id.messageTextView);
                    dateTextView = v.findViewById(R.id.dateTextView);
                    break;
                case OTHER_ITEM:
                    messageTextView = v.findViewById(R.id.messageTextView);
                    dateTextView = v.findViewById(R.id.dateTextView);
                    otherAvatarCircleImageView = v.findViewById(R.id.otherAvatarCircleImageView);
                    break;
                case ALL_ITEM:
                    messageTextView = v.findViewById(R.id.messageTextView);
                    dateTextView = v.findViewById(R.id.dateTextView);
                    nameTextView = v.findViewById(R.id.nameTextView);
                    otherAvatarCircleImageView = v.findViewById(R.id.otherAvatarCircleImageView);
                    break;
                default:
                    noMessageInfoTextView = v.findViewById(R.id.noMessageInfoTextView);
                    break;
            }
        }
    }
}
