/*
 * Lists users in a RecyclerView, or shows a no-data row with a refresh button instead. Callers
 * change rows through addItem, clearData, deleteItem and updateItemFav, and each of these notifies
 * a full data-set change. setNoData switches the whole adapter into a mode where a blank User
 * fills the list and every row uses the no-data layout. onBindViewHolder fills an item row from a
 * User, formats speed and distance and picks icons, and it posts every click as an event on the
 * default EventBus. The noData flag is read when layouts are inflated and again when ViewHolder
 * looks up its views, so it must be set before the rows it affects are created.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.ProCallback;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.UserItemCallback;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.User;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"Annotator", "ConstantConditions"})
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
    // These are the view types from getItemViewType; at any moment every row has the same type,
    // chosen only by noData.
    private static final int ROW_ITEM = 0;
    private static final int ROW_NO_DATA = 1;

    private ArrayList<User> itemData = new ArrayList<>();
    private Context context;

    // This stays null when the adapter is built with a null Context, and speed then falls back to
    // raw m/s.
    private SharedPreferences sharedPreferences;

    // When true, every row inflates the no-data layout and onBindViewHolder binds nothing.
    private boolean noData = false;

    public UsersAdapter(Context context) {
        this.context = context;
        if (context != null) {
            // Mode 0 is Context.MODE_PRIVATE. These preferences hold the unit settings that
            // MyUnits reads when it formats speed.
            sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), 0);
        }
    }

    /**
     * Add a user to the list
     */
    public void addItem(User data) {
        itemData.add(data);
        notifyDataSetChanged();
    }

    /**
     * Clear all users from list
     */
    public void clearData() {
        // Resetting noData here means rows created after the clear use the item layout again.
        this.noData = false;
        itemData.clear();
        notifyDataSetChanged();
    }

    public void setNoData(boolean nr) {
        this.noData = nr;
        if (nr) {
            // A blank User is appended so the list has a row to carry the no-data layout. It is
            // never bound, because onBindViewHolder skips everything in this mode.
            itemData.add(new User());
        } else {
            // Turning the mode off empties the whole list, including any real users, so users must
            // be added again afterwards.
            itemData.clear();
        }

        notifyDataSetChanged();
    }

    public void deleteItem(int pos) {
        // Later rows shift down by one. The full notify rebinds the visible rows, which refreshes
        // the positions captured by their favourite listeners. A pos outside the list throws
        // IndexOutOfBoundsException.
        itemData.remove(pos);
        notifyDataSetChanged();
    }

    public void updateItemFav(int pos, boolean fav) {
        // The stored User is changed in place, and the rebind swaps the heart icon to match.
        itemData.get(pos).fav = fav;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position and not the user, so an id changes when rows before it are
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, because the type depends only on the adapter-wide mode.
        return this.noData ? ROW_NO_DATA : ROW_ITEM;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // The layout depends on the adapter-wide noData flag, which getItemViewType reports too, so
        // holders inflated in one mode are not reused in the other.
        if (!this.noData) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_no_data, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // This is the position at bind time, captured for the favourite listener.
        final Integer pos = position;
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/simple-line-icons.otf");
        final User user;
        // In no-data mode the item fields of the holder are null, so binding must stop here.
        if (!this.noData && itemData.size() > 0) {
            user = itemData.get(position);
            if (user.idBoatType != null) {
                int typeId = user.idBoatType;
            }
            // name is not null-checked, unlike boatName, so it must be non-null. An empty name
            // falls back to the same no-boat-name string.
            if (!user.name.equals("")) {
                holder.userNameTextView.setText(user.name);
            } else {
                holder.userNameTextView.setText(context.getString(R.string.users_item_no_boat_name));
            }
            if (user.boatName != null && !user.boatName.equals("")) {
                holder.boatNameTextView.setText(user.boatName);
            } else {
                holder.boatNameTextView.setText(context.getString(R.string.users_item_no_boat_name));
            }

            // The badge and its listener are reset first because a recycled holder may still carry
            // them from an earlier user.
            holder.proConstraintLayout.setVisibility(View.GONE);
            holder.proConstraintLayout.setOnClickListener(null);
            if (user.pro != null && user.pro) {
                holder.proConstraintLayout.setVisibility(View.VISIBLE);
                holder.proConstraintLayout.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EventBus.getDefault().post(new ProCallback());
                            }
                        }
                );
            }

            if (user.photo) {
                // The image URL is the backend base plus the current RestClient.token and the user
                // id. The signature becomes part of Glide's cache key, so a cached image is reused
                // only while the signature matches.
                String path = RestClient.backend("https://rest.api-host.example/user_image.jpg?token=") + RestClient.token + "&id=" + user.id;
                Glide.with(context)
                        .load(path)
                        .placeholder(R.drawable.ic_no_user_image)
                        .signature(new Pop.IntegerVersionSignature())
                        .into(holder.userCircleImageView);
            } else {
                // Setting the placeholder directly resets any image left in a recycled view by an
                // earlier user.
                holder.userCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
            }

            //water object
            if (user.waterObject != null && !user.waterObject.equals("")) {
                // Every "Jezioro " in the name is removed; for example, "Jezioro Mamry" shows as
                // "Mamry".
                String wo = user.waterObject.replace("Jezioro ", "");
                holder.waterObjectTextView.setText(wo);

                /**
                 * speed
                 */
                String s = "";
                if (sharedPreferences != null) {
                    // A null speed shows as 0.0. Otherwise MyUnits converts the speed by the
                    // stored unit settings. Locale.ENGLISH keeps a dot as the decimal mark
                    // whatever the device locale; for example, a converted 12.34 shows as " 12.3"
                    // followed by the unit abbreviation.
                    String speedStr = String.format(Locale.ENGLISH, "%.1f", user.speed != null ? MyUnits.getSpeedValue(Double.valueOf(user.speed.doubleValue()), sharedPreferences).doubleValue() : 0.0);
                    s = " " + speedStr + MyUnits.getUnit(sharedPreferences).speedAbr;
                } else {
                    // Without preferences, the raw value is shown with an "m/s" suffix and is not
                    // converted.
                    s = " " + String.format(Locale.ENGLISH, "%.1f", user.speed != null ? user.speed.doubleValue() : 0.0) + "m/s";
                }
                holder.speedTextView.setText(s);
                holder.speedRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.waterObjectTextView.setText(context.getString(R.string.users_out_water));
                // Speed is shown only while the user is on a water object.
                holder.speedRelativeLayout.setVisibility(View.GONE);
            }

            /**
             * Distance
             */
            if (user.distance != null) {
                String distance = "";
                // The value is treated as metres. A distance of exactly zero leaves the text empty
                // but keeps its layout visible. Below 1000 it uses Float.toString, so 250 shows as
                // " (250.0 m)". From 1000 up it is shown in km to one decimal, so 2400 shows as "
                // (2.4 km)".
                if (user.distance.floatValue() != 0.0F) {
                    if (user.distance.floatValue() < 1000.0F) {
                        distance = " (" + Float.toString(user.distance.floatValue()) + " m)";
                    } else {
                        distance = " (" + String.format(Locale.ENGLISH, "%.1f", user.distance.floatValue() / 1000.0F) + " km)";
                    }
                }
                holder.distanceTextView.setText(distance);
                holder.distanceRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.distanceRelativeLayout.setVisibility(View.GONE);
            }

            // A null isOnline counts as offline.
            if (user.isOnline != null && user.isOnline) {
                holder.userStatusTextView.setBackground(context.getDrawable(R.drawable.style_circle_green));
            } else {
                holder.userStatusTextView.setBackground(context.getDrawable(R.drawable.style_circle_grey));
            }

            /**
             * Is fav user
             */
            if (user.fav) {
                holder.userFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_closed));
            } else {
                holder.userFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_open));
            }

            // onMapImageView is hidden when location is null, since a recycled row may still show the
            // icon of an earlier user.
            if (user.location != null) {
                // Boat type ids 1 to 4 each have their own icon. Any other id, or a null type,
                // shows the no-boat icon.
                holder.onMapImageView.setVisibility(View.VISIBLE);
                if (user.idBoatType != null) {
                    switch (user.idBoatType) {
                        case 1: {
                            holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_sailboat_round));
                            break;
                        }
                        case 2: {
                            holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_motorboat_round));
                            break;
                        }
                        case 3: {
                            holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_houseboat_round));
                            break;
                        }
                        case 4: {
                            holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_kayak_round));
                            break;
                        }
                        default: {
                            holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_noboat_round));
                            break;
                        }
                    }
                } else {
                    holder.onMapImageView.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_noboat_round));
                }
            } else {
                // The icon is hidden when location is null, since a recycled row may still show
                // the icon of an earlier user.
                holder.onMapImageView.setVisibility(View.GONE);
            }

            holder.userFavImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event carries the bound user and the bind-time position, which indexes
                    // the same list that updateItemFav and deleteItem take.
                    EventBus.getDefault().post(new FavouriteCallback(user, pos));
                }
            });

            holder.userWrapperConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //on item click show users user_item bottom sheet
                    EventBus.getDefault().post(new UserItemCallback(user, UserItemCallback.USER_ITEM_SHOW_BOTTOM_SHEET));
                }
            });
        }
    }

    // As an inner class, the holder reads the adapter's current noData when it is built and looks
    // up only the views of that layout. Fields that belong to the other layout stay null.
    class ViewHolder extends RecyclerView.ViewHolder {

        //users item
        ImageView noImageImageView;
        CircleImageView userCircleImageView;
        TextView userNameTextView;
        TextView boatNameTextView;
        TextView userStatusTextView;
        TextView waterObjectTextView;
        TextView distanceTextView;
        ImageView userFavImageView;
        ImageView onMapImageView;
        TextView speedTextView;

        RelativeLayout distanceRelativeLayout;
        RelativeLayout speedRelativeLayout;

        ConstraintLayout userWrapperConstraintLayout;
        ConstraintLayout proConstraintLayout;

        //no data
        Button noItemRefreshButton;

        ViewHolder(View v) {
            super(v);

            if (!noData) {
                //items
                userCircleImageView = (CircleImageView) v.findViewById(R.id.userCircleImageView);
                noImageImageView = (ImageView) v.findViewById(R.id.noImageImageView);
                userNameTextView = (TextView) v.findViewById(R.id.userNameTextView);
                boatNameTextView = (TextView) v.findViewById(R.id.boatNameTextView);
                userStatusTextView = (TextView) v.findViewById(R.id.userStatusTextView);
                waterObjectTextView = (TextView) v.findViewById(R.id.waterObjectTextView);
                distanceRelativeLayout = (RelativeLayout) v.findViewById(R.id.distanceRelativeLayout);
                distanceTextView = (TextView) v.findViewById(R.id.distanceTextView);

                speedRelativeLayout = (RelativeLayout) v.findViewById(R.id.speedRelativeLayout);
                speedTextView = (TextView) v.findViewById(R.id.speedTextView);
                onMapImageView = (ImageView) v.findViewById(R.id.onMapImageView);
                userWrapperConstraintLayout = (ConstraintLayout) v.findViewById(R.id.userWrapperConstraintLayout);
                userFavImageView = (ImageView) v.findViewById(R.id.userFavImageView);
                proConstraintLayout = (ConstraintLayout) v.findViewById(R.id.proConstraintLayout);
            } else {
                noItemRefreshButton = (Button) v.findViewById(R.id.noItemRefreshButton);
                // The refresh button's listener is set once here at creation, because
                // onBindViewHolder returns early in no-data mode.
                noItemRefreshButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The event's "users" tag names the list that asks to be reloaded.
                                EventBus.getDefault().post(new RefreshEvent("users"));
                            }
                        }
                );
            }
        }
    }
}
