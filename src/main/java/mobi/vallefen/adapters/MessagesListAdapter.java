package mobi.vallefen.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.MessagesEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Channel;
import mobi.vallefen.models.objects.Offer;
import mobi.vallefen.models.objects.User;

import org.greenrobot.eventbus.EventBus;

public class MessagesListAdapter extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder>
{
    public static final int HEADER_ITEM = 0;
    public static final int DIRECT_ITEM = 1;
    public static final int FOOTER_ITEM = 2;
    public static final int CHANNEL_HEADER_ITEM = 3;
    public static final int CHANNEL_ITEM = 4;
    public static final int CHANNEL_FOOTER_ITEM = 5;
    public static final int SUGGESTED_CHANNEL_HEADER_ITEM = 6;
    public static final int SUGGESTED_CHANNEL_ITEM = 7;
    private static final int SUGGESTED_CHANNEL_FOOTER_ITEM = 8;
    public static final int NO_ITEM = 9;
    public static final int OFFER_ITEM = 10;
    public static final int NO_OFFER_ITEM = 11;

    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<Integer> rowType = new ArrayList<>();

    private Context context;

    private Map<Integer, Date> usersLastMessagesMap = new HashMap<>();
    private Map<Integer, Boolean> usersReadMessagesMap = new HashMap<>();
    private Map<Integer, Integer> usersUnreadCountMessagesMap = new HashMap<>();
    private Map<Integer, String> usersMessagesMap = new HashMap<>();


    public MessagesListAdapter(Context context)
    {
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        // HEADER_ITEM
        // CHANNEL_HEADER_ITEM
        // SUGGESTED_CHANNEL_HEADER_ITEM
        TextView headerTextView;

        // DIRECT_ITEM
        RelativeLayout userRelativeLayout;
        CircleImageView avatarCircleImageView;
        TextView statusTextView;

        TextView nameTextView;
        TextView dateTextView;
        TextView unreadTextView;
        TextView previewTextView;

        // FOOTER_ITEM
        RelativeLayout footerRelativeLayout;
        // CHANNEL_FOOTER_ITEM
        // SUGGESTED_CHANNEL_FOOTER_ITEM
        RelativeLayout channelFooterRelativeLayout;
        TextView footerTextView;

        // CHANNEL_ITEM
        // SUGGESTED_CHANNEL_ITEM
        RelativeLayout channelRelativeLayout;
        TextView channelHashTextView;

        TextView channelNameTextView;
        TextView channelDateTextView;

        ConstraintLayout messagesNotifyConstraintLayout;
        TextView channelUnreadTextView;

        // NO_ITEM
        TextView noDataTextView;

        // OFFER_ITEM

        RelativeLayout offerRelativeLayout;
        CircleImageView offerAvatarCircleImageView;
        TextView offerSaleTextView;
        TextView offerNameTextView;
        TextView offerTitleTextView;
        TextView offerInfoTextView;
        ImageView offerTypeImageView;
        TextView offerTypeTextView;
        ImageView offerCalendarImageView;
        TextView offerDateTextView;

        ViewHolder(View v, int viewType)
        {
            super(v);

            switch (viewType)
            {
                case HEADER_ITEM:
                case CHANNEL_HEADER_ITEM:
                case SUGGESTED_CHANNEL_HEADER_ITEM:
                {
                    headerTextView = (TextView) v.findViewById(R.id.headerTextView);
                    break;
                }
                case DIRECT_ITEM:
                {
                    userRelativeLayout = (RelativeLayout) v.findViewById(R.id.userRelativeLayout);
                    avatarCircleImageView = (CircleImageView) v.findViewById(R.id.avatarCircleImageView);
                    statusTextView = (TextView) v.findViewById(R.id.statusTextView);

                    nameTextView = (TextView) v.findViewById(R.id.nameTextView);
                    dateTextView = (TextView) v.findViewById(R.id.dateTextView);
                    unreadTextView = (TextView) v.findViewById(R.id.unreadTextView);
                    previewTextView = (TextView) v.findViewById(R.id.previewTextView);
                    break;
                }
                case CHANNEL_ITEM:
                case SUGGESTED_CHANNEL_ITEM:
                {
                    channelRelativeLayout = (RelativeLayout) v.findViewById(R.id.channelRelativeLayout);
                    channelHashTextView = (TextView) v.findViewById(R.id.channelHashTextView);

                    channelNameTextView = (TextView) v.findViewById(R.id.channelNameTextView);
                    channelDateTextView = (TextView) v.findViewById(R.id.channelDateTextView);
                    messagesNotifyConstraintLayout = (ConstraintLayout) v.findViewById(R.id.messagesNotifyConstraintLayout);
                    channelUnreadTextView = (TextView) v.findViewById(R.id.channelUnreadTextView);
                    break;
                }
                case FOOTER_ITEM:
                {
                    footerRelativeLayout = (RelativeLayout) v.findViewById(R.id.footerRelativeLayout);
                    footerTextView = (TextView) v.findViewById(R.id.footerTextView);
                    break;
                }
                case CHANNEL_FOOTER_ITEM:
                case SUGGESTED_CHANNEL_FOOTER_ITEM:
                {
                    channelFooterRelativeLayout = (RelativeLayout) v.findViewById(R.id.channelFooterRelativeLayout);
                    footerTextView = (TextView) v.findViewById(R.id.footerTextView);
                    break;
                }
                case OFFER_ITEM:
                {
                    offerRelativeLayout = (RelativeLayout) v.findViewById(R.id.offerRelativeLayout);
                    offerAvatarCircleImageView = (CircleImageView) v.findViewById(R.id.offerAvatarCircleImageView);
                    offerSaleTextView = (TextView) v.findViewById(R.id.offerSaleTextView);
                    offerNameTextView = (TextView) v.findViewById(R.id.offerNameTextView);
                    offerTitleTextView = (TextView) v.findViewById(R.id.offerTitleTextView);
                    offerInfoTextView = (TextView) v.findViewById(R.id.offerInfoTextView);
                    offerTypeImageView = (ImageView) v.findViewById(R.id.offerTypeImageView);
                    offerTypeTextView = (TextView) v.findViewById(R.id.offerTypeTextView);
                    offerCalendarImageView = (ImageView) v.findViewById(R.id.offerCalendarImageView);
                    offerDateTextView = (TextView) v.findViewById(R.id.offerDateTextView);
                    break;
                }
            }
        }
    }

    @Override
    public MessagesListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        ViewHolder vh;

        switch (viewType)
        {
            case CHANNEL_HEADER_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_header, parent, false);
                vh = new ViewHolder(v, CHANNEL_HEADER_ITEM);
                break;
            }
            case HEADER_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_header, parent, false);
                vh = new ViewHolder(v, HEADER_ITEM);
                break;
            }
            case DIRECT_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_user, parent, false);
                vh = new ViewHolder(v, DIRECT_ITEM);
                break;
            }
            case CHANNEL_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_channel, parent, false);
                vh = new ViewHolder(v, CHANNEL_ITEM);
                break;
            }
            case SUGGESTED_CHANNEL_HEADER_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_header, parent, false);
                vh = new ViewHolder(v, SUGGESTED_CHANNEL_HEADER_ITEM);
                break;
            }
            case SUGGESTED_CHANNEL_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_channel, parent, false);
                vh = new ViewHolder(v, SUGGESTED_CHANNEL_ITEM);
                break;
            }
            case OFFER_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offer, parent, false);
                vh = new ViewHolder(v, OFFER_ITEM);
                break;
            }
            case NO_OFFER_ITEM:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offer_no_data, parent, false);
                vh = new ViewHolder(v, NO_OFFER_ITEM);
                break;
            }
            case NO_ITEM:
            default:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_no_data, parent, false);
                vh = new ViewHolder(v, NO_ITEM);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        int viewType = getItemViewType(position);

        Typeface.createFromAsset(context.getAssets(), "fonts/simple-line-icons.otf");

        switch (viewType)
        {
            case CHANNEL_HEADER_ITEM:
            {
                holder.headerTextView.setText(context.getString(R.string.messages_channels));
                break;
            }
            case HEADER_ITEM:
            {
                break;
            }
            case DIRECT_ITEM:
            {
                final User user = getUserItem(position);

                if (user != null)
                {
                    // Avatar, status

                    if (user.photo)
                    {
                        String url = RestClient.backend("https://media.example/user_image.jpg?token=") + RestClient.token + "&id=" + user.id;
                        Glide.with(context).load(url).placeholder(R.drawable.ic_no_user_image).signature(new Pop.IntegerVersionSignature()).into(holder.avatarCircleImageView);
                    }
                    else
                    {
                        holder.avatarCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
                    }

                    if (user.isOnline)
                    {
                        holder.statusTextView.setBackground(context.getDrawable(R.drawable.style_circle_green));
                    }
                    else
                    {
                        holder.statusTextView.setBackground(context.getDrawable(R.drawable.style_circle_grey));
                    }

                    // Name

                    holder.nameTextView.setText(user.name);

                    if (usersReadMessagesMap.size() > 0)
                    {
                        if (usersReadMessagesMap.get(user.id))
                        {
                            holder.nameTextView.setTypeface(null, Typeface.NORMAL);
                        }
                        else
                        {
                            holder.nameTextView.setTypeface(null, Typeface.BOLD);
                        }
                    }
                    else
                    {
                        holder.nameTextView.setTypeface(null, Typeface.NORMAL);
                    }

                    // Date

                    if (usersLastMessagesMap.size() > 0)
                    {
                        if (usersLastMessagesMap.containsKey(user.id))
                        {
                            holder.dateTextView.setText(Names.getNiceDateWithTodayAndYesterdayAndTime(usersLastMessagesMap.get(user.id), true, false));
                        }
                        else
                        {
                            holder.dateTextView.setText("");
                        }
                    }
                    else
                    {
                        holder.dateTextView.setText("");
                    }

                    // Unread

                    if (usersUnreadCountMessagesMap.size() > 0)
                    {
                        if (usersUnreadCountMessagesMap.containsKey(user.id))
                        {
                            if (usersUnreadCountMessagesMap.get(user.id) > 100)
                            {
                                holder.unreadTextView.setText("!");
                            }
                            else
                            {
                                holder.unreadTextView.setText(String.format(Locale.ENGLISH, "%01d", usersUnreadCountMessagesMap.get(user.id)));
                            }

                            holder.unreadTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.unreadTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        holder.unreadTextView.setVisibility(View.INVISIBLE);
                    }

                    // Preview

                    if (usersMessagesMap.size() > 0)
                    {
                        if (usersMessagesMap.containsKey(user.id))
                        {
                            holder.previewTextView.setText(usersMessagesMap.get(user.id));
                            holder.previewTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.previewTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        holder.previewTextView.setVisibility(View.GONE);
                    }

                    // On click

                    holder.userRelativeLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (usersUnreadCountMessagesMap.size() > 0 && usersUnreadCountMessagesMap.containsKey(user.id))
                            {
                                usersUnreadCountMessagesMap.remove(user.id);
                            }

                            EventBus.getDefault().post(new MessagesEvent(user));
                        }
                    });
                }

                break;
            }
            case NO_ITEM:
            {
                break;
            }
            case NO_OFFER_ITEM:
            {
                break;
            }
            case CHANNEL_ITEM:
            case SUGGESTED_CHANNEL_ITEM:
            {
                final Channel channel = getChannelItem(position);

                if (channel != null)
                {
                    holder.channelNameTextView.setText(channel.name);

                    if (channel.unread == 0)
                    {
                        holder.channelNameTextView.setTypeface(null, Typeface.NORMAL);
                        holder.messagesNotifyConstraintLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_circle_grey));
                        holder.channelUnreadTextView.setText("");
                    }
                    else
                    {
                        holder.channelNameTextView.setTypeface(null, Typeface.BOLD);
                        holder.messagesNotifyConstraintLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_bg_accent_round));

                        if (channel.unread < 100)
                        {
                            holder.channelUnreadTextView.setText(String.valueOf(channel.unread));
                        }
                        else
                        {
                            holder.channelUnreadTextView.setText("");
                        }
                    }

                    if (channel.lastMessageDate != null)
                    {
                        holder.channelDateTextView.setText(Names.getNiceDateWithTodayAndYesterdayAndTime(channel.lastMessageDate, true, false));
                    }
                    else
                    {
                        holder.channelDateTextView.setText("");
                    }

                    holder.channelRelativeLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            EventBus.getDefault().post(new MessagesEvent(channel));
                        }
                    });
                }

                break;
            }
            case OFFER_ITEM:
            {
                final Offer offer = getOfferItem(position);

                if (offer != null)
                {
                    // Avatar

                    if (offer.isPhoto)
                    {
                        String url = RestClient.backend("https://media.example/offer_image.jpg?token=") + RestClient.token + "&id=" + offer.idOffer;
                        Glide.with(context).load(url).placeholder(R.drawable.ic_offer_placeholder).signature(new Pop.IntegerVersionSignature()).into(holder.offerAvatarCircleImageView);
                    }
                    else
                    {
                        holder.offerAvatarCircleImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offer_placeholder));
                    }

                    holder.offerNameTextView.setText(offer.userName);

                    holder.offerTitleTextView.setText(offer.name);
                    holder.offerInfoTextView.setText(offer.shortContent);

                    // Sale

                    if (offer.type == 2 && offer.discount > 0 && offer.discount < 100)
                    {
                        holder.offerSaleTextView.setText(offer.discount + "%");
                        holder.offerSaleTextView.setVisibility(RelativeLayout.VISIBLE);
                    }
                    else
                    {
                        holder.offerSaleTextView.setVisibility(RelativeLayout.GONE);
                    }

                    // Type

                    switch (offer.type)
                    {
                        case 1: // info
                        {
                            holder.offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offer_info));
                            break;
                        }
                        case 2: // promocja
                        {
                            holder.offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offer_promo));
                            break;
                        }
                        case 3: // zawody
                        {
                            holder.offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offer_event));
                            holder.offerTypeTextView.setText(context.getString(R.string.messages_offers_type_event));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Date

                    if (offer.start != null)
                    {
                        String date = Names.getNiceDateWithTodayAndYesterday(offer.start, true, false);

                        holder.offerDateTextView.setText(date);
                        holder.offerCalendarImageView.setVisibility(RelativeLayout.VISIBLE);
                        holder.offerDateTextView.setVisibility(RelativeLayout.VISIBLE);
                    }
                    else
                    {
                        holder.offerCalendarImageView.setVisibility(RelativeLayout.GONE);
                        holder.offerDateTextView.setVisibility(RelativeLayout.GONE);
                    }

                    // On click

                    holder.offerRelativeLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            EventBus.getDefault().post(new MessagesEvent(offer));
                        }
                    });
                }

                break;
            }
            case FOOTER_ITEM:
            {
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if (getItemCount() > 0)
        {
            return rowType.get(position);
        }

        return NO_ITEM;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return itemData.size();
    }

    private User getUserItem(int position)
    {
        User item = null;

        if (getItemViewType(position) == DIRECT_ITEM)
        {
            item = (User) itemData.get(position);
        }

        return item;
    }

    private Offer getOfferItem(int position)
    {
        Offer item = null;

        if (getItemViewType(position) == OFFER_ITEM)
        {
            item = (Offer) itemData.get(position);
        }

        return item;
    }

    private Channel getChannelItem(int position)
    {
        Channel item = null;

        if (getItemViewType(position) == CHANNEL_ITEM || getItemViewType(position) == SUGGESTED_CHANNEL_ITEM)
        {
            item = (Channel) itemData.get(position);
        }

        return item;
    }

    public void addItem(Object data, Integer type)
    {
        itemData.add(data);
        rowType.add(type);
        notifyDataSetChanged();
    }

    public void clearData()
    {
        itemData.clear();
        rowType.clear();

        usersLastMessagesMap.clear();
        usersReadMessagesMap.clear();
        usersUnreadCountMessagesMap.clear();
        usersMessagesMap.clear();

        notifyDataSetChanged();
    }

    public void setUsersLastMessages(Map<Integer, Date> lastDate)
    {
        for (Map.Entry<Integer, Date> entry : lastDate.entrySet())
        {
            usersLastMessagesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public void setUsersReadMessages(Map<Integer, Boolean> readMsgMap)
    {
        for (Map.Entry<Integer, Boolean> entry : readMsgMap.entrySet())
        {
            usersReadMessagesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public void setUsersUnreadCountMessages(Map<Integer, Integer> unreadCountMap)
    {
        for (Map.Entry<Integer, Integer> entry : unreadCountMap.entrySet())
        {
            usersUnreadCountMessagesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public void setUsersMessages(Map<Integer, String> msgMap)
    {
        for (Map.Entry<Integer, String> entry : msgMap.entrySet())
        {
            usersMessagesMap.put(entry.getKey(), entry.getValue());
        }
    }
}
