/*
 * Feeds a RecyclerView with a logbook list in which day headers (Date objects) and trace rows
 * (Trace objects) share one list, and a parallel list holds each entry's view type at the same
 * index. addItem appends entries and, for rows, updates per-day counters that decide whether a
 * header shows a group or ungroup link. onBindViewHolder reads those counters, the row's Trace and
 * the unit preference to fill the views, and checks the next position's type to set row spacing.
 * Clicks, long clicks and header links are not acted on here; they are posted as events on the
 * default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.GroupEvent;
import mobi.vallefen.callbacks.LongClickEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Trace;

import org.greenrobot.eventbus.EventBus;

public class LogbookAdapter extends RecyclerView.Adapter<LogbookAdapter.ViewHolder>  {
    public static final int ROW_ITEM = 0;
    public static final int HEADER_ITEM = 1;
    private static final int NO_DATA = 2;
    /**
     * Returned by getItemViewType for a position past the end of rowType, such as the lookahead
     * one beyond the last entry; onCreateViewHolder treats it like NO_DATA.
     */
    private static final int NO_EXIST = -1;
    private Context context;
    /**
     * Holds a Date for each header entry and a Trace for each row entry, indexed together with
     * rowType.
     */
    private ArrayList<Object> itemData;
    private ArrayList<Integer> rowType;
    /**
     * Keyed by the start day formatted with Names.SIMPLE_DATE_FORMAT; a header finds its count by
     * formatting its own Date the same way.
     */
    private Map<String,Integer> itemsCounts;
    /**
     * Records whether the first trace added for that day was a parent trace; later traces for the
     * day do not change it.
     */
    private Map<String,Boolean> itemsGrouped;
    private boolean noData;
    public SharedPreferences sharedPreferences;

    public LogbookAdapter(Context context) {
        this.itemData = new ArrayList<Object>();
        this.rowType = new ArrayList<Integer>();
        this.itemsCounts = new HashMap<String, Integer>();
        this.itemsGrouped = new HashMap<String, Boolean>();
        this.noData = false;
        this.context = context;
        // The preferences are read on every bind to choose the distance and speed units.
        this.sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

    }

    /**
     * The type must match the object, because a ROW_ITEM entry is cast to Trace here and again
     * when bound.
     */
    public void addItem(Object data,Integer type) {
        itemData.add(data);
        rowType.add(type);
        if(type==ROW_ITEM){
            Trace t = (Trace)data;
            String key = Names.SIMPLE_DATE_FORMAT.format(t.start);
            if(!itemsCounts.containsKey(key)){
                // The counter starts at 1 for a parent trace and 0 otherwise, then rises by one
                // per further trace: a lone ordinary trace stays at 0 (no link), two ordinary
                // traces reach 1 (group link), and a lone parent trace is 1 with grouped true
                // (ungroup link).
                itemsCounts.put(key,(t.parentTrace) ? 1 : 0);
                itemsGrouped.put(key,t.parentTrace);
            }else {
                itemsCounts.put(key, itemsCounts.get(key) + 1);
            }
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        // Resets the placeholder flag along with both parallel lists and the per-day maps.
        noData = false;
        itemData.clear();
        rowType.clear();
        itemsCounts.clear();
        itemsGrouped.clear();
        notifyDataSetChanged();
    }

    /**
     * With noData true an empty Trace is appended to itemData only, so the count becomes non-zero
     * while rowType may stay empty, which makes getItemViewType report NO_DATA and show the
     * placeholder layout. With false it clears itemData only when not tracking; otherwise just the
     * flag changes.
     */
    public void setNoData(boolean noData, boolean tracking) {
        this.noData = noData;
        if (noData)
            itemData.add(new Trace());
        else if(!tracking)
            itemData.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the same index from both parallel lists to keep them aligned; the per-day counters
     * and grouped flags are not updated.
     */
    public void deleteItem(int index) {
        itemData.remove(index);
        rowType.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Any type other than a row or header, including NO_DATA and NO_EXIST, gets the no-data
     * layout, whose holder has no views bound.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        switch (viewType) {
            case ROW_ITEM:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_logbook, parent, false);
                vh = new ViewHolder(v, ROW_ITEM);
                break;
            case HEADER_ITEM:
                View header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_history_header, parent, false);
                vh = new ViewHolder(header, HEADER_ITEM);
                break;
            default:
                View noData = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_history_no_data, parent, false);
                vh = new ViewHolder(noData, NO_DATA);
                break;
        }
        return vh;
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        // For the last entry this is NO_EXIST, so the last row gets no bottom margin.
        final int typeNext = getItemViewType(position+1);
        Typeface.createFromAsset(context.getAssets(),"fonts/simple-line-icons.otf");
        switch (type){
            case HEADER_ITEM:
                final Date header = getHeaderItem(position);
                final String text = Names.getNiceDate(header,true,true);
                final String key = Names.SIMPLE_DATE_FORMAT.format(header);
                // A count of 0 hides the link, while any count of 1 or more shows it; the text is
                // ungroup only for the single-parent-trace case.
                if(itemsCounts.containsKey(key)) {
                    if (itemsCounts.get(key) >= 1){
                        holder.headerGroupTextView.setVisibility(View.VISIBLE);
                        if (itemsCounts.get(key) == 1 && itemsGrouped.get(key))
                            holder.headerGroupTextView.setText(context.getString(R.string.logbook_ungroup));
                        else
                            holder.headerGroupTextView.setText(context.getString(R.string.logbook_group));
                    }
                    else
                        holder.headerGroupTextView.setVisibility(View.GONE);
                }
                holder.headerGroupTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The code is worked out again at click time from the current maps, not
                        // from the values seen when the header was bound.
                        final String code;
                        if(itemsCounts.containsKey(key) && itemsCounts.get(key) == 1 && itemsGrouped.get(key))
                            code = "ungroup";
                        else
                            code = "group";

                        EventBus.getDefault().post(new GroupEvent(text,code));
                    }
                });
                holder.headerTextView.setText(text);
                break;
            case ROW_ITEM:
                if(itemData.size()>0) {

                    // Rows followed by another row get a 16 dp gap; a row before a header or at
                    // the end gets none, and the margin is set both ways because the holder may be
                    // recycled.
                    if(typeNext==ROW_ITEM){
                        ConstraintLayout.LayoutParams l= (ConstraintLayout.LayoutParams) holder.wrapperConstraintLayout.getLayoutParams();
                        l.bottomMargin = Pop.dpToPx(16,context.getResources().getDisplayMetrics());
                        holder.wrapperConstraintLayout.setLayoutParams(l);
                    } else {
                        ConstraintLayout.LayoutParams l= (ConstraintLayout.LayoutParams) holder.wrapperConstraintLayout.getLayoutParams();
                        l.bottomMargin = 0;
                        holder.wrapperConstraintLayout.setLayoutParams(l);
                    }
                    final Trace trace = getTraceItem(position);

                    if (trace != null) {
                        Drawable myDrawable = null;
                        // A trace with a race id always gets the racing icon; otherwise boat types
                        // 1 to 4 pick their icon and any other value gets the no-boat icon.
                        if(trace.idRace == null) {
                            switch (trace.boatType) {
                                case 1:
                                    myDrawable = context.getDrawable(R.drawable.ic_sailboat_round);
                                    break;
                                case 2:
                                    myDrawable = context.getDrawable(R.drawable.ic_motorboat_round);
                                    break;
                                case 3:
                                    myDrawable = context.getDrawable(R.drawable.ic_houseboat_round);
                                    break;
                                case 4:
                                    myDrawable = context.getDrawable(R.drawable.ic_kayak_round);
                                    break;
                                default:
                                    myDrawable = context.getDrawable(R.drawable.ic_noboat_round);
                                    break;
                            }
                        } else {
                            myDrawable = context.getDrawable(R.drawable.ic_racing_ico);

                        }
                        holder.itemCircleImageView.setImageDrawable(myDrawable);
                        if (!trace.boatName.equals(""))
                            holder.itemBoatTextView.setText(trace.boatName);
                        else
                            holder.itemBoatTextView.setText(context.getString(R.string.logbook_no_boat_name));
                        // The literal string "null" is treated the same as an empty name and shows
                        // the placeholder text.
                        if (trace.waterObjects.equals("") || trace.waterObjects.equals("null"))
                            holder.itemNameTextView.setText(context.getString(R.string.history_no_water_object));
                        else
                            holder.itemNameTextView.setText(trace.waterObjects);

                        final DateFormat hoursFormat = Names.HOURS_FORMAT;
                        // The start time is shown in UTC; since the formatter is the shared Names
                        // instance, this time zone stays set on it afterwards.
                        hoursFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        holder.itemStartTextView.setText(hoursFormat.format(trace.start));

                        // Unit ids below 2 use metric: under 1000 m the value is shown whole, e.g.
                        // 850 gives "850 m", otherwise in km to one decimal, e.g. 12345 gives
                        // "12.3 km"; other units are converted by MyUnits and use its
                        // abbreviation.
                        if(MyUnits.getUnit(sharedPreferences).id < 2) {
                            if (trace.distance < 1000) {
                                String s = String.format(Locale.ENGLISH, "%.0f", trace.distance);
                                s += " " + context.getString(R.string.stats_meter);
                                holder.itemDistanceTextView.setText(s);
                            } else {
                                String s = String.format(Locale.ENGLISH, "%.1f", trace.distance / 1000) ;
                                s += " " + context.getString(R.string.stats_km);
                                holder.itemDistanceTextView.setText(s);
                            }
                        } else {
                            String s = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(trace.distance,sharedPreferences)) ;
                            s += " " + MyUnits.getUnit(sharedPreferences).distAbr;
                            holder.itemDistanceTextView.setText(s);
                        }

                        // Leftover seconds are dropped: 5000 seconds gives h = 1 and m = (5000 -
                        // 3600) / 60 = 23, shown as "1h 23m".
                        int h = trace.seconds / 60 / 60;
                        int m = (trace.seconds - h * 60 * 60) / 60;
                        String s = h + "h " + m + "m";
                        holder.itemTimeTextView.setText(s);

                        String sa;
                        sa = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(trace.avgSpeed,sharedPreferences)) ;
                        sa += " " + (MyUnits.getUnit(sharedPreferences).speedAbr);
                        holder.itemAvgSpeedTextView.setText(sa);

                        holder.itemConstraintLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The position captured at bind time is sent with the trace so the
                                // receiver can locate the entry.
                                EventBus.getDefault().post(new DetailsEvent(trace, position));
                            }
                        });
                        holder.itemConstraintLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The entry at position 1 ignores long clicks while
                                // Sailing.getInstance().isActive is true; the click is consumed in
                                // every case.
                                if(position != 1 || !Sailing.getInstance().isActive)
                                    EventBus.getDefault().post(new LongClickEvent(trace, position));
                                return true;
                            }
                        });

                    }
                }
                break;
            case NO_DATA:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty rowType every position reports NO_DATA, even when itemData holds the
        // placeholder Trace added by setNoData.
        if(getItemCount()>0 && rowType.size()>0){
            if(position < rowType.size())
                return rowType.get(position);
            else
                return NO_EXIST;
        } else {
            return NO_DATA;
        }
    }


    @Override
    public int getItemCount() {
        return itemData.size();
    }

    private Trace getTraceItem(int position) {
        // Returns null for any non-row position, so callers must check before use.
        if(getItemViewType(position)==ROW_ITEM)
            return (Trace)itemData.get(position);
        return null;
    }

    private Date getHeaderItem(int position) {
        if(getItemViewType(position)==HEADER_ITEM)
            return (Date)itemData.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever entries are inserted or removed.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout wrapperConstraintLayout;
        ConstraintLayout itemConstraintLayout;
        CircleImageView itemCircleImageView;
        TextView itemBoatTextView;
        TextView itemStartTextView;
        TextView itemNameTextView;
        TextView itemTimeTextView;
        TextView itemDistanceTextView;
        TextView itemAvgSpeedTextView;
        TextView headerTextView;
        TextView headerGroupTextView;
        /**
         * Only the views of the given type are looked up; the other fields stay null, and a
         * no-data holder has none set.
         */
        ViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case ROW_ITEM:
                    itemConstraintLayout = (ConstraintLayout) view
                            .findViewById(R.id.itemConstraintLayout);
                    wrapperConstraintLayout = (ConstraintLayout) view
                            .findViewById(R.id.wrapperConstraintLayout);
                    itemCircleImageView = (CircleImageView) view
                            .findViewById(R.id.itemCircleImageView);
                    itemBoatTextView = (TextView) view
                            .findViewById(R.id.itemBoatTextView);
                    itemNameTextView = (TextView) view
                            .findViewById(R.id.itemNameTextView);
                    itemStartTextView = (TextView) view
                            .findViewById(R.id.itemStartTextView);
                    itemTimeTextView = (TextView) view
                            .findViewById(R.id.itemTimeTextView);
                    itemDistanceTextView = (TextView) view
                            .findViewById(R.id.itemDistanceTextView);
                    itemAvgSpeedTextView = (TextView) view
                            .findViewById(R.id.itemAvgSpeedTextView);

                    break;
                case HEADER_ITEM:
                    headerTextView = (TextView) view
                            .findViewById(R.id.headerTextView);
                    headerGroupTextView = (TextView) view
                            .findViewById(R.id.headerGroupTextView);


            }
        }
    }


}
