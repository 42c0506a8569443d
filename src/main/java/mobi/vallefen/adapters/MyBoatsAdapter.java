/*
 * Shows a user's boats in a RecyclerView as header, boat and add-button rows, where each
 * position's view type comes from a list of row types filled alongside the boat list by addItem.
 * onCreateViewHolder inflates one layout per type, ViewHolder looks up only that layout's views,
 * and onBindViewHolder fills boat rows and wires their clicks. Clicks are not handled here but
 * posted to the default EventBus as add, edit, delete or set-boat events. The highlighted boat id
 * comes from shared preferences under "idUserBoat" or from the constructor, and setActualBoatType
 * rereads it.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.AddBoatEvent;
import mobi.vallefen.callbacks.DeleteBoatEvent;
import mobi.vallefen.callbacks.EditBoatEvent;
import mobi.vallefen.callbacks.SetBoatEvent;
import mobi.vallefen.models.objects.MyBoat;

import org.greenrobot.eventbus.EventBus;

public class MyBoatsAdapter extends RecyclerView.Adapter<MyBoatsAdapter.ViewHolder> {

    // int holder values:
    public static final int ROW_ITEM = 0;
    /**
     * These are the values stored in rowType and returned by getItemViewType; any value other than
     * 1 or 2 falls to the boat-row layout and the boat binding.
     */
    public static final int HEADER_ITEM = 1;
    public static final int BUTTON_ITEM = 2;

    private Context context;

    /**
     * itemData and rowType are read by the same position, so header and button positions also need
     * an entry here; getItemCount counts only this list.
     */
    private ArrayList<MyBoat> itemData = new ArrayList<>();
    private ArrayList<Integer> rowType = new ArrayList<>();

    /**
     * Labels are looked up by boat type id; index 5 is the label used for a missing or
     * non-positive type, and index 0 holds the same string.
     */
    private ArrayList<String> boatTypes = new ArrayList<>();

    /**
     * While true, onBindViewHolder fills nothing, so every visible row keeps its inflated layout
     * as is.
     */
    private boolean noData = false;

    /**
     * The boat id whose row is drawn as selected; 0 means none, because binding highlights only
     * ids above 0.
     */
    private int idUserBoat;

    private SharedPreferences sharedPreferences;

    public MyBoatsAdapter(Context context){
        this.context = context;
        this.boatTypes.add(0, context.getString(R.string.register_boat_other_radio_button));
        this.boatTypes.add(1,context.getString(R.string.register_boat_sailboat_radio_button));
        this.boatTypes.add(2,context.getString(R.string.register_boat_motorboat_radio_button));
        this.boatTypes.add(3,context.getString(R.string.register_boat_houseboat_radio_button));
        this.boatTypes.add(4,context.getString(R.string.register_boat_kayak_radio_button));
        this.boatTypes.add(5,context.getString(R.string.register_boat_other_radio_button));
        // Mode 0 is Context.MODE_PRIVATE; a missing "idUserBoat" key yields 0, so no row is
        // highlighted.
        this.sharedPreferences = this.context.getSharedPreferences(this.context.getString(R.string.shared_preferences_key), 0);
        this.idUserBoat = sharedPreferences.getInt("idUserBoat",0);
    }

    /**
     * The selected id is taken from the caller, but the preferences are still opened so
     * setActualBoatType can reload it later.
     */
    public MyBoatsAdapter(Context context, int idUserBoat){
        this.context = context;
        this.boatTypes.add(0, context.getString(R.string.register_boat_other_radio_button));
        this.boatTypes.add(1,context.getString(R.string.register_boat_sailboat_radio_button));
        this.boatTypes.add(2,context.getString(R.string.register_boat_motorboat_radio_button));
        this.boatTypes.add(3,context.getString(R.string.register_boat_houseboat_radio_button));
        this.boatTypes.add(4,context.getString(R.string.register_boat_kayak_radio_button));
        this.boatTypes.add(5,context.getString(R.string.register_boat_other_radio_button));
        this.sharedPreferences = this.context.getSharedPreferences(this.context.getString(R.string.shared_preferences_key), 0);
        this.idUserBoat = idUserBoat;
    }

    /**
     * Nothing is redrawn here; rows already bound keep their old highlight until they are bound
     * again.
     */
    public void setActualBoatType(){
        this.idUserBoat = sharedPreferences.getInt("idUserBoat",0);
    }

    /**
     * Each call appends one position with its view type, e.g. a header with HEADER_ITEM, two boats
     * with ROW_ITEM and a button with BUTTON_ITEM give positions 0 to 3 with types 1, 0, 0, 2.
     */
    public void addItem(MyBoat myBoat, Integer rowType) {
        itemData.add(myBoat);
        this.rowType.add(rowType);
        notifyDataSetChanged();
    }

    /**
     * Both lists and the flag are reset together so positions in itemData and rowType line up
     * again from zero.
     */
    public void clearData(){
        noData = false;
        itemData.clear();
        rowType.clear();
        notifyDataSetChanged();
    }

    /**
     * True appends one placeholder MyBoat without a rowType entry, so getItemCount becomes at
     * least one; false empties itemData but leaves rowType as it is.
     */
    public void setNoData(boolean noData){
        this.noData = noData;
        if(noData){
            itemData.add(new MyBoat());
        } else {
            itemData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException if position is not within itemData;
     * rowType is only trimmed when it has that index.
     */
    public void deleteItem(int position) {
        itemData.remove(position);
        if (position < rowType.size()) {
            rowType.remove(position);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyBoatsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MyBoatsAdapter.ViewHolder holder = null;
        switch(viewType){
            case HEADER_ITEM:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_boats_header, parent, false);
                holder = new MyBoatsAdapter.ViewHolder(headerView, HEADER_ITEM);
                break;
            case BUTTON_ITEM:
                View buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_boats_button, parent, false);
                holder = new MyBoatsAdapter.ViewHolder(buttonView, BUTTON_ITEM);
                break;
            default:
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_boats, parent, false);
                holder = new MyBoatsAdapter.ViewHolder(rowView, ROW_ITEM);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyBoatsAdapter.ViewHolder holder, int position) {
        // The type is read from rowType again here rather than from the holder, so both must agree
        // for the holder's fields to be non-null.
        if (!noData && itemData.size() > 0){
            int rowType = this.rowType.get(position);

            switch(rowType){
                case HEADER_ITEM:
                    break;
                case BUTTON_ITEM:
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new AddBoatEvent());
                        }
                    });
                    break;
                default:
                    final MyBoat myBoat = (MyBoat) itemData.get(position);

                    // Ids of 0 never match, so boats without an id are never highlighted.
                    if (this.idUserBoat > 0 && myBoat.idUserBoat == this.idUserBoat){
                        holder.boatRadioButton.setBackground(AppCompatResources.getDrawable(this.context, R.drawable.style_radiobutton_check_bg));
                        holder.boatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this.context, R.drawable.check_circle_full), null, null);
                        holder.boatRadioButton.toggle();
                    } else {
                        holder.boatRadioButton.setBackground(null);
                        holder.boatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        holder.boatRadioButton.toggle();
                    }

                    // The no-boat text set here can be replaced by the type label in the next
                    // block when the type is also missing.
                    if (myBoat.boatName != null && !myBoat.boatName.equals("")){
                        holder.boatNameTextView.setText(myBoat.boatName);
                    } else {
                        holder.boatNameTextView.setText(context.getString(R.string.info_boat_name_no_boat));
                    }

                    // A null or non-positive type shows the label for index 5 and the no-boat
                    // icon. The type label is only shown in place of the name when the boat has
                    // no name.
                    if(myBoat.idBoatType == null || myBoat.idBoatType <= 0) {

                        String infoText = context.getString(R.string.info_boat_type_label) + this.boatTypes.get(5);
                        if (myBoat.boatName == null || myBoat.boatName.equals("")) {
                            holder.boatNameTextView.setText(infoText);
                        }
                        holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_noboat_round));
                    } else{

                        // Types above 5 match no case, so the image view keeps whatever drawable
                        // the reused holder or its layout already showed.
                        switch (myBoat.idBoatType){
                            case 1:
                                holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_sailboat_round));
                                break;
                            case 2:
                                holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_motorboat_round));
                                break;
                            case 3:
                                holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_houseboat_round));
                                break;
                            case 4:
                                holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_kayak_round));
                                break;
                            case 5:
                                holder.boatImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_noboat_round));
                                break;
                        }
                    }

                    // Listeners are attached on every bind because RecyclerView reuses holders for
                    // different boats; each listener captures the myBoat of the position being
                    // bound.
                    holder.editImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new EditBoatEvent(myBoat.idUserBoat));
                        }
                    });

                    holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new DeleteBoatEvent(myBoat.idUserBoat, myBoat.boatName, true));
                        }
                    });

                    holder.myBoatConstraintLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter does not change idUserBoat itself, so the highlight
                            // moves only after setActualBoatType or a new adapter plus a rebind.
                            EventBus.getDefault().post(new SetBoatEvent(myBoat.boatName, myBoat.idBoatType, myBoat.idUserBoat));
                        }
                    });

                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With rowType empty every position reports BUTTON_ITEM; e.g. clearData then
        // setNoData(true) leaves one item and no types, so the placeholder is inflated with the
        // button layout and, since binding is skipped, its button has no listener.
        if(this.getItemCount() > 0 && rowType.size() > 0){
            return rowType.get(position);
        } else {
            return BUTTON_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    /**
     * Only the fields of the holder's own type are looked up; the rest stay null, so binding a
     * holder with another type's code would fail.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        // BUTTON_ITEM
        Button addButton;

        // ROW_ITEM
        ConstraintLayout myBoatConstraintLayout;
        ImageView boatImageView;
        TextView boatNameTextView;
        ImageView editImageView;
        ImageView deleteImageView;
        RadioButton boatRadioButton;

        /**
         * holderType is the viewType chosen in onCreateViewHolder, where unknown types already
         * became ROW_ITEM.
         */
        ViewHolder(View itemView, int holderType){
            super(itemView);
            switch (holderType) {
                case HEADER_ITEM:
                    break;
                case BUTTON_ITEM:
                    addButton = itemView.findViewById(R.id.addButton);
                    break;
                default:
                    myBoatConstraintLayout = itemView.findViewById(R.id.myBoatConstraintLayout);
                    boatImageView = itemView.findViewById(R.id.boatImageView);
                    boatNameTextView = itemView.findViewById(R.id.boatNameTextView);
                    editImageView = itemView.findViewById(R.id.editImageView);
                    deleteImageView = itemView.findViewById(R.id.deleteImageView);
                    boatRadioButton = itemView.findViewById(R.id.boatRadioButton);
                    break;
            }
        }
    }

    @Override
    public long getItemId(int id) {
        // The position itself serves as the item id, so an id follows the position rather than the
        // boat when rows are added or deleted.
        return id;
    }
}
