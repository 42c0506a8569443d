/*
 * Lists the points of a route as rows backed by two parallel lists: a Location per point, null
 * while the point is unset, and its display name. The first row is the start, the last the final
 * point and any rows between are middle points, each with its own icon, separators and prompt
 * text. Taps are not handled here but posted as RouteItemEvent with the row position and an action
 * string on the default EventBus, and every mutating method refreshes the whole list.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.RouteItemEvent;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {

    private static final int ROW_ITEM = 0;

    /**
     * Kept index-aligned with itemNames by every add, replace, delete and clear method; a null
     * entry shows a prompt instead of the name.
     */
    private ArrayList<Location> itemData = new ArrayList<>();
    private ArrayList<String> itemNames = new ArrayList<>();

    private Context context;

    public RouteAdapter(Context ctx) {
        this.context = ctx;
    }

    public void addItem(Location data, String name) {
        itemData.add(data);
        itemNames.add(name);
        notifyDataSetChanged();
    }

    /**
     * Inserts at position and shifts later points down; a position past the current size throws
     * from ArrayList.add.
     */
    public void addItemAtPosition(Location data, String name, int position) {
        itemData.add(position, data);
        itemNames.add(position, name);
        notifyDataSetChanged();
    }

    /**
     * Removes and then inserts at the same index, so the replacement keeps its place; the list is
     * notified twice.
     */
    public void replaceItemAtPosition(Location data, String name, int position) {
        deleteItem(position);
        itemData.add(position, data);
        itemNames.add(position, name);
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end return a new Location with an empty provider rather than
     * failing.
     */
    public Location getItemData(final int position){
        if(position < itemData.size()) {
            return itemData.get(position);
        }
        return new Location("");
    }

    /**
     * Bounds are checked against itemData, which holds because both lists have the same length;
     * out of range gives an empty string.
     */
    public String getItemName(final int position){
        if(position < itemData.size()) {
            return itemNames.get(position);
        }
        return "";
    }

    public void clearData() {
        itemData.clear();
        itemNames.clear();
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        itemData.remove(position);
        itemNames.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<Location> getAllItems(){
        return itemData;
    }

    public ArrayList<String> getAllNames(){
        return itemNames;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_route, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (itemData.size() > 0) {
            final int viewType = getItemViewType(position);
            switch (viewType) {
                // default sits above ROW_ITEM, so any view type runs the row code.
                default:
                case ROW_ITEM:
                    // The start row is tested first, so a one-row list is styled as a start;
                    // separators hide the line above the first row and below the last.
                    if (position == 0) {
                        holder.separatorTopTextView.setVisibility(View.INVISIBLE);
                        holder.separatorBottomTextView.setVisibility(View.VISIBLE);

                        holder.iconImageView.setImageResource(R.drawable.ic_orange_donut);

                        holder.actionImageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_black_45));

                        if (itemData.get(position) == null) {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.textAlt));
                            holder.pointTextView.setText(context.getString(R.string.route_add_start_point));
                        } else {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.text));
                            holder.pointTextView.setText(itemNames.get(position));
                        }
                    } else if (position == (itemData.size() - 1)) {
                        holder.separatorTopTextView.setVisibility(View.VISIBLE);
                        holder.separatorBottomTextView.setVisibility(View.INVISIBLE);

                        holder.iconImageView.setImageResource(R.drawable.ic_marker_place);

                        holder.actionImageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.trash));

                        if (itemData.get(position) == null) {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.textAlt));
                            holder.pointTextView.setText(context.getString(R.string.route_add_final_point));
                        } else {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.text));
                            holder.pointTextView.setText(itemNames.get(position));
                        }
                    } else {
                        holder.separatorTopTextView.setVisibility(View.VISIBLE);
                        holder.separatorBottomTextView.setVisibility(View.VISIBLE);

                        holder.iconImageView.setImageResource(R.drawable.ic_orange_donut);

                        holder.actionImageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.trash));

                        if (itemData.get(position) == null) {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.textAlt));
                            holder.pointTextView.setText(context.getString(R.string.route_add_middle_point));
                        } else {
                            holder.pointTextView.setTextColor(ContextCompat.getColor(context, R.color.text));
                            holder.pointTextView.setText(itemNames.get(position));
                        }
                    }

                    // The start row's button posts "current-location", and is dimmed with no
                    // listener while Sailing has no current location; other rows' buttons delete.
                    if (position == 0) {
                        if (Sailing.getInstance().currentLocation != null) {
                            holder.actionImageButton.setAlpha(1f);
                            holder.actionImageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new RouteItemEvent(position, "current-location"));
                                }
                            });
                        } else {
                            holder.actionImageButton.setOnClickListener(null);
                            holder.actionImageButton.setAlpha(0.5f);
                        }
                    } else {
                        // Listeners capture the position from this bind; every mutation calls
                        // notifyDataSetChanged, so rows are rebound with their new positions.
                        holder.actionImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (position > 0) {
                                    // With more than two rows the row is deleted; with two or
                                    // fewer "delete-last" is posted instead and the button is
                                    // dimmed.
                                    if (getItemCount() > 2) {
                                        EventBus.getDefault().post(new RouteItemEvent(position, "delete"));
                                    } else {
                                        EventBus.getDefault().post(new RouteItemEvent(position, "delete-last"));
                                        holder.actionImageButton.setAlpha(0.5f);
                                    }
                                }
                            }
                        });
                    }

                    holder.pointTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Posted whether or not the point is already set.
                            EventBus.getDefault().post(new RouteItemEvent(position, "picker"));
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ROW_ITEM;
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    /**
     * The id is the position, so it does not follow a point when rows move.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iconImageView;
        TextView separatorTopTextView;
        TextView separatorBottomTextView;
        TextView pointTextView;
        ImageButton actionImageButton;

        ViewHolder(View itemView) {
            super(itemView);
            iconImageView = itemView.findViewById(R.id.iconImageView);
            separatorTopTextView = itemView.findViewById(R.id.separatorTopTextView);
            separatorBottomTextView = itemView.findViewById(R.id.separatorBottomTextView);
            pointTextView = itemView.findViewById(R.id.pointTextView);
            actionImageButton = itemView.findViewById(R.id.actionImageButton);
        }
    }
}
