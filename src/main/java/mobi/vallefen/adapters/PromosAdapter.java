/*
 * Lists promotions in a RecyclerView, keeping each row's object in itemData and its view type in
 * rowTypes. addItem, clearData, setNoData and deleteItem always change these two lists together.
 * Rows typed ROW_ITEM get the promo layout and are bound from a Promo; any other type gets the
 * no-data layout and is left unbound. Binding fills the texts, fetches the promo image over HTTP
 * through RestClient, and reports a listing stat via Analytics. It also works out the distance
 * from Sailing's current location in the unit chosen in shared preferences. Taps on the row or the
 * heart post a PromoEvent on the default EventBus, and updateItemFav writes the new favourite
 * state back before a refresh.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.PromoEvent;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Promo;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

public class PromosAdapter extends RecyclerView.Adapter<PromosAdapter.ViewHolder> {

    public static final int ROW_ITEM = 0;
    private static final int NO_DATA = 2;

    /**
     * Views are looked up only for ROW_ITEM; for the no-data layout every field stays null, so
     * binding must touch them only for promo rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout promoConstraintLayout;

        ImageView promoImageView;

        TextView promoNameTextView;

        TextView promoInfoTextView;

        ImageView promoFavImageView;

        ImageView promoCityImageView;
        TextView promoCityTextView;
        TextView promoDistanceTextView;

        TextView promoValTextView;

        ImageView promoHoursImageView;
        TextView promoHoursTextView;

        ViewHolder(View view, int viewType)
        {
            super(view);

            if (viewType == ROW_ITEM) {
                promoConstraintLayout = view.findViewById(R.id.promoConstraintLayout);

                promoImageView = view.findViewById(R.id.promoImageView);

                promoNameTextView = view.findViewById(R.id.promoNameTextView);

                promoInfoTextView = view.findViewById(R.id.promoInfoTextView);

                promoFavImageView = view.findViewById(R.id.promoFavImageView);

                promoCityImageView = view.findViewById(R.id.promoCityImageView);
                promoCityTextView = view.findViewById(R.id.promoCityTextView);
                promoDistanceTextView = view.findViewById(R.id.promoDistanceTextView);

                promoValTextView = view.findViewById(R.id.promoValTextView);

                promoHoursImageView = view.findViewById(R.id.promoHoursImageView);
                promoHoursTextView = view.findViewById(R.id.promoHoursTextView);
            }
        }
    }

    /**
     * itemData and rowTypes are parallel lists, also in no-data mode, where the placeholder is
     * typed NO_DATA.
     */
    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<Integer> rowTypes = new ArrayList<>();
    private Context context;

    /**
     * Opened in the constructor under the shared_preferences_key name and read by MyUnits while
     * binding to pick the distance unit.
     */
    public SharedPreferences sharedPreferences;

    public PromosAdapter(Context context)
    {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    /**
     * rowType is stored as given; any value other than ROW_ITEM yields the no-data layout and a
     * row that is never bound.
     */
    public void addItem(Object itemData, Integer rowType)
    {
        this.itemData.add(itemData);
        this.rowTypes.add(rowType);
        notifyDataSetChanged();
    }

    public void clearData()
    {
        itemData.clear();
        rowTypes.clear();
        notifyDataSetChanged();
    }

    /**
     * The placeholder Promo is added with the NO_DATA row type. When this is set to false, both
     * itemData and rowTypes are cleared.
     */
    public void setNoData(boolean value)
    {
        if (value) {
            itemData.clear();
            rowTypes.clear();
            itemData.add(new Promo());
            rowTypes.add(NO_DATA);
        }
        else {
            itemData.clear();
            rowTypes.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Removing from both lists at the same index keeps them aligned; an out-of-range position
     * throws from ArrayList.
     */
    public void deleteItem(int position)
    {
        itemData.remove(position);
        rowTypes.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        ViewHolder viewHolder = null;
        // Holders are built with 0 and 2, which equal ROW_ITEM and NO_DATA, so the ViewHolder
        // looks up views only for promo rows.
        switch (viewType) {
            case ROW_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promo, parent, false);
                viewHolder = new ViewHolder(view, 0);

                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promo_no_data, parent, false);
                viewHolder = new ViewHolder(view, 2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        if (getItemViewType(pos) == ROW_ITEM && itemData.size() > 0) {
            // The cast means every entry typed ROW_ITEM must hold a Promo.
            final Promo item = (Promo)itemData.get(pos);

            // Runs on every bind, including rebinds caused by notifyDataSetChanged, so one visible
            // promo can be reported more than once.
            Analytics.sendStat("promo", item.id, "listing", null);

            holder.promoNameTextView.setText(item.title);

            holder.promoInfoTextView.setText(item.name);

            // discountType 0 marks a percentage and any other value gets the currency suffix; for
            // example, discount 15 with type 0 shows "15 %".
            String discountStr = String.valueOf(item.discount);
            if (item.discountType == 0) {
                discountStr += " %";
            }
            else {
                discountStr += " zł";
            }
            holder.promoValTextView.setText(discountStr);

            // The tag records which image this holder now expects, and the success callback
            // compares against it before drawing.
            holder.promoImageView.setTag(item.image);
            if (item.image != null) {
                // The default drawable is set first so that a recycled holder does not keep the
                // previous promo's bitmap while the new one loads.
                holder.promoImageView.setImageResource(R.drawable.bitmap_background_promo);
                holder.promoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                RequestParams params = new RequestParams();
                // The image loads asynchronously into the holder; the default image stays until it
                // arrives, and a response for a promo the holder no longer shows is ignored.
                RestClient.getFromUrl(item.image, params, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(
                            int statusCode,
                            Header[] headers,
                            byte[] binaryData) {
                        if (!item.image.equals(holder.promoImageView.getTag())) {
                            return;
                        }
                        // On success the downloaded bytes are decoded and drawn with CENTER_CROP
                        // in place of the stretched default; on failure the default stays, since
                        // onFailure does nothing.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);

                        holder.promoImageView.setImageBitmap(bitmap);
                        holder.promoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            cz.msebera.android.httpclient.Header[] headers, byte[] binaryData,
                            java.lang.Throwable error) {
                    }
                });
            } else {
                holder.promoImageView.setImageResource(R.drawable.bitmap_background_promo);
                holder.promoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            if (item.fav) {
                holder.promoFavImageView.setBackgroundResource(R.drawable.heart_big_closed);
            } else {
                holder.promoFavImageView.setBackgroundResource(R.drawable.heart_big_open);
            }

            // No distance text is built unless both the promo's location and the current location
            // are known.
            float distance = 0;

            holder.promoCityImageView.setVisibility(View.VISIBLE);
            holder.promoCityTextView.setVisibility(View.VISIBLE);

            if (item.location != null && Sailing.getInstance().currentLocation != null) {
                // The promo point's y is used as latitude and x as longitude; Location.distanceTo
                // returns metres.
                Location locationTo = new Location("");
                locationTo.setLatitude(item.location.getY());
                locationTo.setLongitude(item.location.getX());

                distance = Sailing.getInstance().currentLocation.distanceTo(locationTo);

                String distanceTxt = "";

                // Unit ids up to 1 get metric text: whole metres below 1000, so 850 gives "850 m",
                // otherwise kilometres with one decimal, so 2340 gives "2.3 km". Higher ids
                // convert through MyUnits and append that unit's abbreviation.
                if (MyUnits.getUnit(sharedPreferences).id <= 1) {
                    if (distance < 1000) {
                        distanceTxt = String.format(Locale.ENGLISH,"%.0f", distance) + " m";
                    }
                    else {
                        distanceTxt = String.format(Locale.ENGLISH,"%.1f", ((float)distance / 1000)) + " km";
                    }
                }
                else {
                    distanceTxt = String.format(Locale.ENGLISH,"%.1f", MyUnits.getDistanceValue((double) distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                }

                // With a city name the distance follows it after a dash; without one the city text
                // is blanked and only the distance is shown.
                if (item.cityName != null) {
                    holder.promoCityTextView.setText(item.cityName);
                    holder.promoDistanceTextView.setText(" - " + distanceTxt + " " + context.getString(R.string.promos_distance_to));
                    holder.promoDistanceTextView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.promoCityTextView.setText("");
                    holder.promoDistanceTextView.setText(distanceTxt + " " + context.getString(R.string.promos_distance_to));
                    holder.promoDistanceTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Without a distance the distance text is hidden, and the city row is hidden as
                // well when there is no city name.
                holder.promoDistanceTextView.setVisibility(View.GONE);
                if (item.cityName != null) {
                    holder.promoCityTextView.setText(item.cityName);
                }
                else {
                    // Views hidden here are set visible again at the start of each bind.
                    holder.promoCityImageView.setVisibility(View.GONE);
                    holder.promoCityTextView.setVisibility(View.GONE);
                }
            }

            // With a start date the hours row shows a range when dateTo is set and a single date
            // otherwise; without dateFrom the row is hidden.
            if (item.dateFrom != null) {
                holder.promoHoursImageView.setVisibility(View.VISIBLE);
                holder.promoHoursTextView.setVisibility(View.VISIBLE);
                if (item.dateTo != null) {
                    holder.promoHoursTextView.setText(Names.getNiceDatesWithTime(item.dateFrom, item.dateTo, true, false, true));
                }
                else {
                    holder.promoHoursTextView.setText(Names.getNiceDateWithTodayAndYesterdayAndTime(item.dateFrom, true, false));
                }
            }
            else {
                holder.promoHoursImageView.setVisibility(View.GONE);
                holder.promoHoursTextView.setVisibility(View.GONE);
            }

            // Both listeners are replaced on each bind, so they carry this bind's position and
            // Promo; "open" marks a row tap and "fav" a heart tap.
            holder.promoConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PromoEvent(pos, item, "open"));
                }
            });

            holder.promoFavImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PromoEvent(pos, item, "fav"));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    @Override
    public int getItemViewType (int position)
    {
        // With rowTypes empty every position reports NO_DATA; the placeholder row from setNoData
        // carries the NO_DATA type in rowTypes.
        if (getItemCount() > 0 && rowTypes.size() > 0) {
            return rowTypes.get(position);
        }
        return NO_DATA;
    }

    /**
     * Casts the entry to Promo and sets fav; the full refresh then rebinds the heart drawable from
     * that value.
     */
    public void updateItemFav(int position, boolean fav){
        ((Promo)itemData.get(position)).fav = fav;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
