/*
 * Shows a statistics ranking in a RecyclerView, built from two parallel lists: each entry of
 * itemData (a String header or a Stat row) has its view type at the same index of rowType. Callers
 * fill it through addItem and set rankingType, which picks the metric each row formats; setNoData
 * instead puts in a single placeholder whose refresh button posts StatsRankingRefreshEvent.
 * onBindViewHolder derives each row's rank from its position and the count of MY_ITEM rows, and
 * chooses rounded or flat backgrounds from the neighbouring types. It formats the value through
 * MyUnits when SharedPreferences were available, and taps on the pro badge post ProCallback on the
 * default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ProCallback;
import mobi.vallefen.callbacks.StatsRankingRefreshEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Stat;

import org.greenrobot.eventbus.EventBus;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.ViewHolder> {

    /**
     * View types stored in rowType; MY_ITEM rows share the ranked-row layout but get their shown
     * rank by matching against the ROW_ITEM entries.
     */
    public static final int ROW_ITEM = 0;
    public static final int HEADER_ITEM = 1;
    public static final int MY_ITEM = 2;

    /**
     * Kept index-aligned with rowType by addItem and clearData; onBindViewHolder casts each entry
     * to String or Stat according to the type at the same index.
     */
    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<Integer> rowType = new ArrayList<>();

    private Context context;
    public SharedPreferences sharedPreferences;

    /**
     * Picks the value shown per row in onBindViewHolder; any value outside 0 to 3 leaves the value
     * text empty.
     */
    private int rankingType = 0;
    /**
     * Read by onCreateViewHolder and by each ViewHolder constructor, so it must be set before
     * holders for the placeholder are created; while it is true, binding sets nothing.
     */
    private boolean noData = false;

    int rank = 0;

    /**
     * With a null context sharedPreferences stays null, and the value formatting falls back to km
     * and m/s without unit conversion.
     */
    public RankingAdapter(Context ctx) {
        this.context = ctx;
        if (ctx != null) {
            sharedPreferences = ctx.getSharedPreferences(ctx.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
    }

    /**
     * Appends to both lists together so they keep the same length; each call refreshes the whole
     * list.
     */
    public void addItem(Object data, int type) {
        itemData.add(data);
        rowType.add(type);
        notifyDataSetChanged();
    }

    /**
     * Empties both lists but leaves noData as it was.
     */
    public void clearData() {
        itemData.clear();
        rowType.clear();
        notifyDataSetChanged();
    }

    // 0 - Distance
    // 1 - Time
    // 2 - Avg. Speed
    // 3 - Max. Speed

    public void setRankingType(int type) {
        rankingType = type;
    }

    /**
     * The placeholder goes into itemData only, so getItemCount becomes 1 while rowType gains
     * nothing; with rowType empty, getItemViewType returns -1 for it. Passing false clears
     * itemData alone and leaves rowType untouched.
     */
    public void setNoData(boolean nodata) {
        noData = nodata;
        if (noData) {
            itemData.add(new Stat());
        } else {
            itemData.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v;
        // Unknown types, including the -1 returned for positions without a rowType entry, get the
        // no-data layout.
        if (!noData) {
            switch (viewType) {
                case ROW_ITEM:
                case MY_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rank, parent, false);
                    return new ViewHolder(v, viewType);
                case HEADER_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rank_header, parent, false);
                    return new ViewHolder(v, viewType);
                default:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rank_no_data, parent, false);
                    return new ViewHolder(v, viewType);
            }
        } else {
            // While noData is set, every position gets the no-data layout whatever its type.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rank_no_data, parent, false);
        }
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Placeholder rows have nothing to bind beyond the listener set in the ViewHolder.
        if (!noData && itemData.size() > 0) {
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case HEADER_ITEM:
                    String header = getHeaderItem(position);
                    holder.statsHeaderTextView.setText(header);
                    break;
                case ROW_ITEM:
                case MY_ITEM:
                    Stat r = (Stat) itemData.get(position);

                    int rankPos = 1;
                    if(viewType == ROW_ITEM) {
                        // The rank skips the MY_ITEM rows and, when there are any, one more
                        // header; e.g. for entries header, mine, header, row, the row at position
                        // 3 gets 3 - 1 - 1 = 1, and with no MY_ITEM rows the row after a leading
                        // header gets 1 - 0 - 0 = 1.
                        rankPos = position - getMyRowItemsCount() - (getMyRowItemsCount() > 0 ? 1 : 0);
                        holder.positionTextView.setText(Integer.toString(rankPos));
                    } else {
                        // ">50" stays unless a ROW_ITEM matches this entry on idUser, boatName and
                        // boatType, in which case that row's rank, computed as above, replaces it.
                        holder.positionTextView.setText(">50");
                        for(int i = 0; i < rowType.size(); i++) {
                            if(rowType.get(i) == ROW_ITEM) {
                                Stat rankData = (Stat) itemData.get(i);
                                if(rankData.idUser == r.idUser && rankData.boatName.equals(r.boatName) && rankData.boatType == r.boatType) {
                                    holder.positionTextView.setText(Integer.toString(i - getMyRowItemsCount() - (getMyRowItemsCount() > 0 ? 1 : 0)));
                                }
                                // rankPos becomes this entry's own position once any ROW_ITEM
                                // exists, so the background choice below treats a MY_ITEM by its
                                // list position, or by 1 when there are no ranked rows.
                                rankPos = position;
                            }
                        }
                    }

                    // The first matching case wins: the only ROW_ITEM or only MY_ITEM gets the
                    // fully rounded wrapper, a row after a header the top style, rank 3 or a last
                    // row ranked 3 or less the bottom style, rank 2 the middle style, a last row
                    // ranked above 3 a plain background, and all others the rest style. Each
                    // branch sets both layouts because a recycled holder keeps the previous row's
                    // backgrounds.
                    if(viewType == ROW_ITEM && getItemRowsCount() == 1) {
                        holder.rankWrapperItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_wrapper));
                        holder.rankItemRelativeLayout.setBackground(null);
                    } else if(viewType == MY_ITEM && getMyRowItemsCount() == 1) {
                        holder.rankWrapperItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_wrapper));
                        holder.rankItemRelativeLayout.setBackground(null);
                    } else if(isPreviousItemHeader(position)) {
                        holder.rankWrapperItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_wrapper_top));
                        holder.rankItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_item_top));
                    } else if(rankPos == 3) {
                        holder.rankWrapperItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_wrapper_bottom));
                        holder.rankItemRelativeLayout.setBackground(null);
                        holder.rankItemRelativeLayout.setBackgroundColor(context.getColor(R.color.backgroundAlt));
                    } else if(!isNextItemExist(position) && rankPos <= 3) {
                        holder.rankWrapperItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_wrapper_bottom));
                        holder.rankItemRelativeLayout.setBackground(null);
                        holder.rankItemRelativeLayout.setBackgroundColor(context.getColor(R.color.backgroundAlt));
                    } else if(rankPos == 2) {
                        holder.rankWrapperItemRelativeLayout.setBackground(null);
                        holder.rankWrapperItemRelativeLayout.setBackgroundColor(context.getColor(R.color.backgroundAlt));
                        holder.rankItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_item_top));
                    } else if(!isNextItemExist(position) && rankPos > 3) {
                        holder.rankWrapperItemRelativeLayout.setBackground(null);
                        holder.rankWrapperItemRelativeLayout.setBackgroundColor(context.getColor(R.color.background));
                        holder.rankItemRelativeLayout.setBackground(null);
                    } else {
                        holder.rankWrapperItemRelativeLayout.setBackground(null);
                        holder.rankWrapperItemRelativeLayout.setBackgroundColor(context.getColor(R.color.background));
                        holder.rankItemRelativeLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.style_rank_item_rest));
                    }

                    // Hidden and unhooked first, so a recycled holder does not keep the badge or
                    // listener from its last row; a null pro leaves it hidden.
                    holder.proConstraintLayout.setVisibility(View.GONE);
                    holder.proConstraintLayout.setOnClickListener(null);
                    if(r.pro != null) {
                        if(r.pro) {
                            holder.proConstraintLayout.setVisibility(View.VISIBLE);
                            holder.proConstraintLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new ProCallback());
                                }
                            });
                        } else {
                            holder.proConstraintLayout.setVisibility(View.GONE);
                            holder.proConstraintLayout.setOnClickListener(null);
                        }
                    }

                    if (r.isPhoto) {
                        // The request carries RestClient.token and the row's idUser as query
                        // parameters; Glide shows the placeholder until the image loads, and the
                        // signature becomes part of Glide's cache key.
                        String photourl = RestClient.backend("https://rest.boatstats.example/user_image.jpg?token=")+ RestClient.token +"&id="+ r.idUser;
                        Glide
                                .with(context)
                                .load(photourl)
                                .placeholder(R.drawable.ic_no_user_image)
                                .signature(new Pop.IntegerVersionSignature())
                                .into(holder.avatarCircleImageView);
                    } else {
                        // Set explicitly so a recycled avatar does not keep another row's image.
                        holder.avatarCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
                    }

                    // Boat types 1 to 4 map to sailboat, motorboat, houseboat and kayak icons; any
                    // other value shows the no-boat icon.
                    switch (r.boatType) {
                        case 1:
                            holder.boatTypeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_sailboat_round));
                            break;
                        case 2:
                            holder.boatTypeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_motorboat_round));
                            break;
                        case 3:
                            holder.boatTypeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_houseboat_round));
                            break;
                        case 4:
                            holder.boatTypeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_kayak_round));
                            break;
                        default:
                            holder.boatTypeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_noboat_round));
                    }

                    holder.userNameTextView.setText(r.name);
                    holder.boatNameTextView.setText(r.boatName);

                    String value = "";
                    switch (rankingType) {
                        case 0:
                            // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                            // device locale; a null distance shows 0.0.
                            if (sharedPreferences == null) {
                                value = "0.0 km";
                                if (r.distance != null) {
                                    value = String.format(Locale.ENGLISH, "%.1f", r.distance) + " km";
                                }
                            } else {
                                // Unit ids below 2 show the stored value as km; other units get it
                                // multiplied by 1000 first, e.g. 2.5 becomes 2500.0 before
                                // MyUnits.getDistanceValue converts it.
                                if (MyUnits.getUnit(sharedPreferences).id < 2) {
                                    value = "0.0 " + context.getString(R.string.stats_km);
                                    if (r.distance != null) {
                                        value = String.format(Locale.ENGLISH, "%.1f", r.distance) + " " + context.getString(R.string.stats_km);
                                    }
                                } else {
                                    value = "0.0 " + MyUnits.getUnit(sharedPreferences).distAbr;
                                    if (r.distance != null) {
                                        double dv = r.distance * 1000;
                                        value = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(dv, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                    }
                                }
                            }
                            break;
                        case 1:
                            value = "0" + context.getString(R.string.stats_hour) + " 0" + context.getString(R.string.stats_minute);
                            // Splits into whole hours and leftover minutes and drops the remaining
                            // seconds; e.g. 3725 gives hour 1 and minute (3725 - 3600) / 60 = 2.
                            // Zero or negative seconds keep the zero text.
                            if (r.seconds > 0) {
                                int hour = r.seconds / 60 / 60;
                                int minute = (r.seconds - (hour * 60 * 60)) / 60;
                                String hourStr = Integer.toString(hour);
                                String minuteStr = Integer.toString(minute);
                                value = hourStr + context.getString(R.string.stats_hour) + " " + minuteStr + context.getString(R.string.stats_minute);
                            }
                            break;
                        case 2:
                            // Without preferences the raw speed is labelled m/s; otherwise
                            // MyUnits.getSpeedValue converts it and speedAbr labels it. A speed of
                            // 0 or less shows 0.0.
                            if (sharedPreferences == null) {
                                value = "0.0 m/s";
                                if (r.avgSpeed > 0) {
                                    value = String.format(Locale.ENGLISH, "%.1f", r.avgSpeed) + " m/s";
                                }
                            } else {
                                value = "0.0 " + MyUnits.getUnit(sharedPreferences).speedAbr;
                                if (r.avgSpeed > 0) {
                                    value = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(r.avgSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
                                }
                            }
                            break;
                        case 3:
                            // Same formatting as the average speed, applied to maxSpeed.
                            if (sharedPreferences == null) {
                                value = "0.0 m/s";
                                if (r.maxSpeed > 0) {
                                    value = String.format(Locale.ENGLISH, "%.1f", r.maxSpeed) + " m/s";
                                }
                            } else {
                                value = "0.0 " + MyUnits.getUnit(sharedPreferences).speedAbr;
                                if (r.maxSpeed > 0) {
                                    value = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(r.maxSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
                                }
                            }
                            break;
                    }
                    holder.valueTextView.setText(value);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for any position without a rowType entry, such as the no-data placeholder.
        if (getItemCount() > 0) {
            if (rowType.size() > 0) {
                if(position < rowType.size()) {
                    return rowType.get(position);
                }else{
                    return -1;
                }
            } else
                return -1;
        } else
            return -1;
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    /**
     * Each count scans rowType in full on every call, and returns 0 whenever itemData is empty
     * even if rowType still has entries.
     */
    public int getItemRowsCount() {
        int count = 0;
        if (getItemCount() > 0) {
            for (Integer type : rowType) {
                if (type == ROW_ITEM) count++;
            }
        }
        return count;
    }

    public int getMyRowItemsCount() {
        int count = 0;
        if (getItemCount() > 0) {
            for (Integer type : rowType) {
                if (type == MY_ITEM) count++;
            }
        }
        return count;
    }

    public int getHeaderItemsCount() {
        int count = 0;
        if (getItemCount() > 0) {
            for (Integer type : rowType) {
                if (type == HEADER_ITEM) count++;
            }
        }
        return count;
    }

    /**
     * True only when a following entry exists and is not a header, so a row counts as last in its
     * group both at the list's end and before the next header.
     */
    public boolean isNextItemExist(int position) {
        if (rowType.size() > position + 1) {
            return rowType.get(position + 1) != HEADER_ITEM;
        }
        return false;
    }

    /**
     * False for position 0, which has no previous entry.
     */
    public boolean isPreviousItemHeader(int position) {
        if(position > 0) {
            if(itemData.size() > 0) {
                return getItemViewType(position - 1) == HEADER_ITEM;
            }
        }
        return false;
    }

    /**
     * Null for any position whose type is not HEADER_ITEM.
     */
    private String getHeaderItem(int position) {
        if (getItemViewType(position) == HEADER_ITEM) {
            return (String) itemData.get(position);
        }
        return null;
    }

    /**
     * The id is the position, so it does not follow an item when rows are added or removed.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Each holder looks up only the views its layout holds: ranked rows fill the row fields,
     * headers only statsHeaderTextView and the placeholder only the refresh button, leaving the
     * rest null. It reads the adapter's noData when constructed.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView statsHeaderTextView;

        RelativeLayout rankWrapperItemRelativeLayout;
        RelativeLayout rankItemRelativeLayout;
        CircleImageView avatarCircleImageView;
        TextView positionTextView;
        ImageView boatTypeImageView;
        TextView userNameTextView;
        TextView boatNameTextView;
        TextView valueTextView;
        ConstraintLayout proConstraintLayout;

        TextView noItemRefreshButton;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            if(!noData) {
                switch (viewType) {
                    case ROW_ITEM:
                    case MY_ITEM:
                        rankWrapperItemRelativeLayout = itemView.findViewById(R.id.rankWrapperItemRelativeLayout);
                        rankItemRelativeLayout = itemView.findViewById(R.id.rankItemRelativeLayout);
                        avatarCircleImageView = itemView.findViewById(R.id.avatarCircleImageView);
                        positionTextView = itemView.findViewById(R.id.positionTextView);
                        boatTypeImageView = itemView.findViewById(R.id.boatTypeImageView);
                        userNameTextView = itemView.findViewById(R.id.userNameTextView);
                        boatNameTextView = itemView.findViewById(R.id.boatNameTextView);
                        valueTextView = itemView.findViewById(R.id.valueTextView);
                        proConstraintLayout = itemView.findViewById(R.id.proConstraintLayout);
                        break;
                    case HEADER_ITEM:
                        statsHeaderTextView = itemView.findViewById(R.id.statsHeaderTextView);
                        break;
                }
            } else {
                // Tapping refresh posts StatsRankingRefreshEvent(true) on the default EventBus.
                noItemRefreshButton = itemView.findViewById(R.id.noItemRefreshButton);
                noItemRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new StatsRankingRefreshEvent(true));
                    }
                });
            }
        }
    }
}
