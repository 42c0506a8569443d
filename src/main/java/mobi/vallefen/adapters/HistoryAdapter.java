/*
 * Feeds a RecyclerView with a trip history made of date header rows, trace rows and an optional
 * placeholder row. Each item in itemData has its view type at the same index in rowType. addItem,
 * deleteItem, clearData and setNoData change both lists together and then redraw the whole list.
 * getItemViewType reads the type from rowType, and binding casts the item to match: a Trace is
 * formatted into name, start time, distance, duration and average speed in the chosen unit, and a
 * Date into header text. Taps and long taps on a trace row are posted to the default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.LongClickEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Trace;

import org.greenrobot.eventbus.EventBus;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    public static final int ROW_ITEM = 0;
    public static final int HEADER_ITEM = 1;
    private static final int NO_DATA = 2;

    //values
    private ArrayList<Object> itemData;
    /**
     * Runs parallel to itemData: entry i is the view type of item i, so both lists must keep the
     * same length.
     */
    private ArrayList<Integer> rowType;
    private boolean noData;

    private Context context;
    public SharedPreferences sharedPreferences;

    //methods : constructor
    public HistoryAdapter(Context context) {
        itemData = new ArrayList<>();
        rowType = new ArrayList<>();
        noData = false;

        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    //methods : adding info
    public void addItem(Object item, Integer type) {
        // The type must match the object, a Trace for ROW_ITEM and a Date for HEADER_ITEM, or the
        // cast in getTraceItem or getHeaderItem fails during binding.
        itemData.add(item);
        rowType.add(type);
        notifyDataSetChanged();
    }

    //methods: Clear
    public void clearData() {
        noData = false;
        itemData.clear();
        rowType.clear();
        notifyDataSetChanged();
    }

    //methods: no data
    public void setNoData(boolean state, boolean keepOldData) {
        // The placeholder Trace is recorded in rowType as NO_DATA, so the two lists stay lined up
        // and getItemViewType always finds an entry for each position.
        noData = state;

        // Each call with true appends one more placeholder, so two such calls give two no-data
        // rows.
        if (noData) {
            itemData.add(new Trace());
            rowType.add(NO_DATA);
        } else if (!keepOldData) {
            // Both lists are emptied only when leaving no-data mode with keepOldData false. With
            // true they are left as they are, including any placeholder added earlier.
            itemData.clear();
            rowType.clear();
        }

        notifyDataSetChanged();
    }

    //methods : delete
    public void deleteItem(int position) {
        // rowType.remove receives an int, so it removes by index, not by Integer value. A position
        // out of range throws before notifyDataSetChanged runs.
        itemData.remove(position);
        rowType.remove(position);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        View v;
        switch (viewType) {
            case ROW_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history, parent, false);
                vh = new ViewHolder(v, ROW_ITEM);
                break;

            case HEADER_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_header, parent, false);
                vh = new ViewHolder(v, HEADER_ITEM);
                break;

            case NO_DATA: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_no_data, parent, false);
                vh = new ViewHolder(v, NO_DATA);
                break;
            }

            // no data
            default:
                // Any type not listed above falls back to the no-data layout.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_no_data, parent, false);
                vh = new ViewHolder(v, NO_DATA);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Integer pos = position;
        int viewType = getItemViewType(position);
        // The icon font is loaded from assets again on every bind.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/simple-line-icons.otf");

        // NO_DATA rows need no binding, because their font is applied once in the ViewHolder.
        switch (viewType) {
            case ROW_ITEM: {
                if (itemData.size() > 0) {
                    final Trace trace = getTraceItem(position);
                    // getTraceItem returns null unless the stored type is ROW_ITEM, and in that
                    // case the row's views keep whatever they showed before.
                    if (trace != null) {
                        holder.historyIconTextView.setTypeface(font);

                        //Name
                        if (!trace.waterObjects.equals("") && !trace.waterObjects.equals("null"))
                            holder.historyNameTextView.setText(trace.waterObjects);
                        else
                            holder.historyNameTextView.setText(context.getString(R.string.history_no_water_object));

                        //Start
                        holder.startTextView.setText(Names.HOURS_FORMAT.format(trace.start));

                        //Distance
                        if (MyUnits.getUnit(sharedPreferences).id < 2) {
                            // Units with an id below 2 show whole metres under 1000 and kilometres
                            // with one decimal from 1000 up. For example, 850 gives "850" and 1234
                            // gives "1.2" plus the km label. Locale.ENGLISH keeps a dot as the
                            // decimal mark in any device language.
                            if (trace.distance < 1000) {
                                String dist = String.format(Locale.ENGLISH, "%.0f", trace.distance) + " " + context.getString(R.string.stats_meter);
                                holder.distanceTextView.setText(dist);
                            } else {
                                String dist = String.format(Locale.ENGLISH, "%.1f", trace.distance / 1000.0) + " " + context.getString(R.string.stats_km);
                                holder.distanceTextView.setText(dist);
                            }
                        } else {
                            // Other units are converted by MyUnits and labelled with the unit's
                            // own abbreviation.
                            String dist = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(trace.distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                            holder.distanceTextView.setText(dist);
                        }

                        //Time
                        int hours = trace.seconds / (60 * 60);
                        // Seconds are split into whole hours and leftover whole minutes, and the
                        // remaining seconds are dropped. For example, 5000 gives 1 hour, then
                        // (5000 - 3600) / 60 = 23, shown as "1h 23m".
                        int min = (trace.seconds - hours * 60 * 60) / 60;

                        String total = Integer.toString(hours) + "h " + Integer.toString(min) + "m";
                        holder.timeTextView.setText(total);

                        //Speed
                        String speedValue = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(trace.avgSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
                        holder.avgSpeedTextView.setText(speedValue);

                        holder.historyItemFrameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The event carries the Trace and the position captured when this
                                // row was bound.
                                EventBus.getDefault().post(new DetailsEvent(trace, pos));
                            }
                        });

                        holder.historyItemFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                EventBus.getDefault().post(new LongClickEvent(trace, pos));
                                // Returning true consumes the long press, so the click listener
                                // does not also fire.
                                return true;
                            }
                        });
                    }
                }
            }
            break;
            case HEADER_ITEM: {
                // The switch already guarantees HEADER_ITEM here, so getHeaderItem returns the
                // stored Date and not null.
                String headerText = Names.getNiceDate(getHeaderItem(position), true, true);
                holder.headerTextView.setText(headerText);
            }
            break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int onscreenItems = getItemCount();

        int type = NO_DATA;

        // An empty rowType gives NO_DATA. Otherwise the position must exist in rowType, which
        // holds while it matches itemData in length.
        if (onscreenItems > 0 && rowType.size() > 0) {
            type = rowType.get(position);
        }
        return type;
    }

    public int getItemCount() {
        return itemData.size();
    }

    private Trace getTraceItem(int position) {
        if (getItemViewType(position) == ROW_ITEM)
            return (Trace) itemData.get(position);

        return null;
    }

    private Date getHeaderItem(int position) {
        if (getItemViewType(position) == HEADER_ITEM)
            return (Date) itemData.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView headerTextView, historyIconTextView, historyNameTextView, startTextView, timeTextView, distanceTextView, avgSpeedTextView, noItemIconTextView;
        RelativeLayout historyItemRelativeLayout;
        FrameLayout historyItemFrameLayout;

        ViewHolder(View v, int viewType) {
            super(v);

            // Only the views of the chosen layout are looked up, and fields of the other types
            // stay null. This is why binding switches on the same type.
            switch (viewType) {
                case ROW_ITEM: {
                    historyItemFrameLayout = (FrameLayout) v.findViewById(R.id.historyItemFrameLayout);
                    historyItemRelativeLayout = (RelativeLayout) v.findViewById(R.id.historyItemRelativeLayout);
                    historyIconTextView = (TextView) v.findViewById(R.id.historyIconTextView);
                    historyNameTextView = (TextView) v.findViewById(R.id.historyNameTextView);
                    startTextView = (TextView) v.findViewById(R.id.startTextView);
                    timeTextView = (TextView) v.findViewById(R.id.timeTextView);
                    distanceTextView = (TextView) v.findViewById(R.id.distanceTextView);
                    avgSpeedTextView = (TextView) v.findViewById(R.id.avgSpeedTextView);
                }
                break;
                case HEADER_ITEM: {
                    headerTextView = (TextView) v.findViewById(R.id.headerTextView);
                }
                break;
                default: {
                    // Covers NO_DATA and any unknown type, matching the layout chosen in
                    // onCreateViewHolder. The icon font is set here once, since binding leaves
                    // these rows untouched.
                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/simple-line-icons.otf");
                    noItemIconTextView = (TextView) v.findViewById(R.id.noItemIconTextView);
                    noItemIconTextView.setTypeface(font);
                }
                break;
            }
        }
    }
}
