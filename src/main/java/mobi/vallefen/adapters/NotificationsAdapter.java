package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NoticeClickEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.models.objects.Notice;
import mobi.vallefen.models.objects.Trace;

import org.greenrobot.eventbus.EventBus;

/**
 * Notifications list. itemData holds a String header label or a Notice per position, and rowTypes
 * and noticeTypes must stay index-aligned with it.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    public static final int HEADER_ITEM = 1;
    public static final int ROW_ITEM = 0;
    private static final int NO_DATA = 2;
    /**
     * NO_EXIST, HEADER_TYPE and NO_DATA are view types only this adapter uses. HEADER_TYPE equals
     * -1, which is different from HEADER_ITEM.
     */
    private static final int NO_EXIST = -1;
    public static final int HEADER_TYPE = -1;

    private Context context;
    public SharedPreferences sharedPreferences;

    /**
     * noticeTypes values; the value for a row is passed back in NoticeClickEvent.
     */
    public static final int IMPORTANT_NOTICE = 0;
    public static final int NEW_NOTICE = 1;
    public static final int OLD_NOTICE = 2;

    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<Integer> rowTypes = new ArrayList<>();
    private ArrayList<Integer> noticeTypes = new ArrayList<>();

    /**
     * Only ever cleared in clearData.
     */
    private Map<String, Integer> itemsCounts = new HashMap<>();

    private boolean noData = false;


    public NotificationsAdapter(Context context){
        this.context = context;
        this.sharedPreferences =  this.context.getSharedPreferences(this.context.getString(R.string.shared_preferences_key), 0);

    }

    public void addItem(Object noticeItem, Integer rowType, Integer noticeType) {
        itemData.add(noticeItem);

        rowTypes.add(rowType);
        noticeTypes.add(noticeType);

        notifyDataSetChanged();
    }

    public void clearData(){
        noData = false;
        itemData.clear();
        rowTypes.clear();
        itemsCounts.clear();
        noticeTypes.clear();
        notifyDataSetChanged();
    }

    /**
     * When noData is true, adds a Trace placeholder without any row or notice type. When it is
     * false and ifItems is false, clears itemData only, leaving rowTypes and noticeTypes as they
     * were.
     */
    public void setNoData(boolean noData, boolean ifItems){
        this.noData = noData;
        if (noData) {
            itemData.add(new Trace());
        } else {
            if (!ifItems)
                itemData.clear();
        }
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        itemData.remove(position);
        rowTypes.remove(position);
        noticeTypes.remove(position);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NotificationsAdapter.ViewHolder holder = null;
        switch(viewType){
            case HEADER_ITEM:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notice_header, parent, false);
                holder = new NotificationsAdapter.ViewHolder(headerView, HEADER_ITEM);
                break;
            case ROW_ITEM:
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notice, parent, false);
                holder = new NotificationsAdapter.ViewHolder(rowView, ROW_ITEM);
                break;
            default:
                View noDataView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_no_data, parent, false);
                holder = new NotificationsAdapter.ViewHolder(noDataView, NO_DATA);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final NotificationsAdapter.ViewHolder holder, int position) {
        // Boxed copy of the position; itemData.get(Position) then calls the get(int) overload
        // after unboxing, not remove-by-object semantics.
        Integer Position = position;
        int rowType = this.getItemViewType(position);
        // For the last position this asks about position + 1, which is past the end of rowTypes,
        // so it returns HEADER_TYPE and the last row gets no divider background.
        int rowNextType = this.getItemViewType(position +1);

        // The created Typeface is not kept, so this line has no effect on the views being bound.
        Typeface.createFromAsset(this.context.getAssets(), "fonts/simple-line-icons.otf");

        switch(rowType){
            case ROW_ITEM:
                if (itemData.size() > 0) {

                    final Notice notice = (Notice) itemData.get(position);
                    final int noticeType = noticeTypes.get(position);
                    // The divider background is drawn only when the next row is also a notice, so
                    // the last notice before a header has no divider.
                    if (rowNextType == ROW_ITEM){
                        holder.noticeItemConstraintLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_messages_item));
                    } else {
                        holder.noticeItemConstraintLayout.setBackground(null);
                    }

                    if (notice.isAdmin){
                        holder.noticeCircleImageView.setBackground(AppCompatResources.getDrawable(this.context, R.drawable.style_circle_red_600));
                        holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.logo_icon_2));
                    } else {

                        holder.noticeCircleImageView.setBackground(AppCompatResources.getDrawable(this.context, R.drawable.style_circle_grey_600));

                        // Notices from an admin always use the logo on a red circle; otherwise the
                        // icon comes from notice.type, and an unknown type falls back to that same
                        // admin look.
                        switch (notice.type) {
                            case 1:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.link));
                                break;
                            case 2:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.location_marker));
                                break;
                            case 3:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.calendar_icon));
                                break;
                            case 4:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.sales));
                                break;
                            case 5:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.map));
                                break;
                            case 6:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.info_round_full));
                                break;
                            case 7:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.location_marker));
                                break;
                            case 8:
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.regattas));
                                break;
                            default:
                                holder.noticeCircleImageView.setBackground(AppCompatResources.getDrawable(this.context, R.drawable.style_circle_red_600));
                                holder.noticeImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.logo_icon_2));
                        }
                    }
                    holder.noticeTextView.setText(Html.fromHtml(notice.description, Html.FROM_HTML_MODE_COMPACT));
                    holder.noticeTimeTextView.setText(Names.getTimeAgo(notice.seconds));
                    // A notice marked forceTap stays shown as unread until it has been tapped,
                    // even if it has been seen.
                    if (notice.forceTap && !notice.tapped){
                        holder.noticeUnreadTextView.setVisibility(View.VISIBLE);
                    } else {
                        if (!notice.seen){
                            holder.noticeUnreadTextView.setVisibility(View.VISIBLE);
                        } else {
                            holder.noticeUnreadTextView.setVisibility(View.GONE);
                        }
                    }
                    holder.noticeItemConstraintLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hides the unread marker right away; the Notice object itself is not
                            // changed here, so a later rebind shows the marker again unless the
                            // event handler updates the data.
                            holder.noticeUnreadTextView.setVisibility(View.GONE);
                            EventBus.getDefault().post(new NoticeClickEvent(notice.id, noticeType));
                        }
                    });
                }
                break;
            case HEADER_ITEM:
                if (itemData.size() > 0) {
                    // Header rows must hold a String in itemData, or this cast throws.
                    String text = (String) itemData.get(Position);
                    holder.noticeHeaderTextView.setText(text);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no row types, every position reports NO_DATA, which selects the no-data layout in
        // onCreateViewHolder.
        if(this.getItemCount() > 0  && rowTypes.size() > 0){
            // Positions past rowTypes, such as a Trace placeholder added after the rows or the
            // look-ahead in onBindViewHolder, report HEADER_TYPE. That value is not handled in
            // onBindViewHolder and inflates the no-data layout.
            if(position < rowTypes.size()){
                return rowTypes.get(position);
            } else {
                return HEADER_TYPE;
            }
        } else {
            return NO_DATA;
        }
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        // HEADER_ITEM
        TextView noticeHeaderTextView;

        // ROW_ITEM
        ConstraintLayout noticeItemConstraintLayout;
        CircleImageView noticeCircleImageView;
        ImageView noticeImageView;
        TextView noticeTextView;
        TextView noticeTimeTextView;
        ImageView infoBackgroundImageView;
        ImageView infoImageView;

        TextView noticeUnreadTextView;

        ViewHolder(View itemView, int holderType){
            super(itemView);
            switch (holderType) {
                case HEADER_ITEM:
                    noticeHeaderTextView = itemView.findViewById(R.id.noticeHeaderTextView);
                    break;
                case ROW_ITEM:
                    noticeItemConstraintLayout = itemView.findViewById(R.id.noticeItemConstraintLayout);
                    noticeCircleImageView = itemView.findViewById(R.id.noticeCircleImageView);
                    noticeImageView = itemView.findViewById(R.id.noticeImageView);
                    noticeTextView = itemView.findViewById(R.id.noticeTextView);
                    noticeTimeTextView = itemView.findViewById(R.id.noticeTimeTextView);
                    noticeUnreadTextView = itemView.findViewById(R.id.noticeUnreadTextView);
                    break;
                case NO_DATA:
                    break;
            }
        }
    }

    /**
     * Casts to Date, but bound headers are read as String, so calling this on a header row would
     * throw ClassCastException.
     */
    private Date getHeaderItem(int position){
        if (this.getItemViewType(position) == HEADER_ITEM){
            return (Date)itemData.get(position);
        }
        return null;
    }

    /**
     * Rows are bound as Notice; this cast to Trace only holds if itemData actually contains a
     * Trace at a ROW_ITEM position.
     */
    private Trace getNotificationItem(int position){
        if (this.getItemViewType(position) == ROW_ITEM){
            return (Trace)itemData.get(position);
        }
        return null;
    }


    /**
     * Returns the position, so an id changes whenever earlier items are removed.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }
}
