/*
 * Feeds a RecyclerView of points of interest mixed with distance headers, a terms row and a
 * no-data row. Callers build the list with addItem, which appends to two parallel lists: itemData
 * holds each row's object and rowType its view type. getItemViewType reads rowType to pick a
 * layout in onCreateViewHolder and a branch in onBindViewHolder. Binding a Poi row fills its
 * texts, rating and distance, and downloads its images into the Poi's own bitmap collections so
 * later binds can reuse them. Clicks do nothing locally; they post favourite, call, details, terms
 * or refresh events on the default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.CallEvent;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.TermsEvent;
import mobi.vallefen.helpers.MyViewPager;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Poi;

import org.greenrobot.eventbus.EventBus;

public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.ViewHolder> {

    /**
     * Passed to MyUnits to pick the distance unit; it stays null when the adapter is built with a
     * null context, and then no distance is shown.
     */
    public SharedPreferences sharedPreferences;
    private Context context;
    /**
     * While true, ROW_ITEM binding is skipped; setNoData sets it and clearData resets it.
     */
    private boolean noData = false;

    //globals
    public static final int NO_EXIST = -1;
    /**
     * View types stored in rowType. NO_EXIST is returned for positions at or past the end of
     * rowType, and onCreateViewHolder gives it the no-data layout, just as it does NO_DATA.
     */
    public static final int ROW_ITEM = 0;
    public static final int HEADER_ITEM = 1;
    public static final int NO_DATA = 2;
    public static final int ROW_TERMS = 3;

    /**
     * Parallel with rowType: index i holds a Poi for a ROW_ITEM row and an Integer for a
     * HEADER_ITEM row, which getHeaderItem casts back. Both lists must change together, as addItem
     * and deleteItem do, or types and objects fall out of step.
     */
    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<Integer> rowType = new ArrayList<>();


    /**
     * One holder class serves every row type, but it only looks up the views of the layout
     * inflated for its type and leaves the rest null, so it must only be bound to rows of that
     * type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout itemConstraintLayout;
        TextView itemNameTextView;
        MyViewPager poiSliderViewPager;
        TextView itemInfoTextView;
        ImageView itemFavImageView;
        ImageView itemPhoneImageView;
        ImageView itemCityImageView;
        TextView itemCityTextView;
        TextView itemDistanceTextView;
        TextView itemDistanceLabelTextView;
        ImageView itemHoursImageView;
        TextView itemHoursTextView;

        TextView ratedItemTextView;
        RatingBar ratedItemRatingBar;
        TextView ratedCountTextView;

        TextView headerTextView;

        Button noItemRefreshButton;

        RelativeLayout termsRelativeLayout;

        // The Poi this holder was last bound to.
        Poi boundPoi;

        ViewHolder(View itemView, int type) {
            super(itemView);

            // The type comes from onCreateViewHolder, which passes NO_DATA for every type it does
            // not name, so the default branch builds the no-data row.
            switch (type) {
                case ROW_ITEM:
                    itemConstraintLayout = itemView.findViewById(R.id.itemConstraintLayout);
                    itemNameTextView = itemView.findViewById(R.id.itemNameTextView);
                    poiSliderViewPager = itemView.findViewById(R.id.poiSliderViewPager);
                    itemInfoTextView = itemView.findViewById(R.id.itemInfoTextView);
                    itemFavImageView = itemView.findViewById(R.id.itemFavImageView);
                    itemPhoneImageView = itemView.findViewById(R.id.itemPhoneImageView);
                    itemCityImageView = itemView.findViewById(R.id.itemCityImageView);
                    itemCityTextView = itemView.findViewById(R.id.itemCityTextView);
                    itemDistanceTextView = itemView.findViewById(R.id.itemDistanceTextView);
                    itemDistanceLabelTextView = itemView.findViewById(R.id.itemDistanceLabelTextView);
                    itemHoursImageView = itemView.findViewById(R.id.itemHoursImageView);
                    itemHoursTextView = itemView.findViewById(R.id.itemHoursTextView);

                    ratedItemRatingBar = itemView.findViewById(R.id.ratedItemRatingBar);
                    ratedItemTextView = itemView.findViewById(R.id.ratedItemTextView);
                    ratedCountTextView = itemView.findViewById(R.id.ratedCountTextView);

                    break;
                case HEADER_ITEM:
                    headerTextView = itemView.findViewById(R.id.headerTextView);
                    break;
                case ROW_TERMS:
                    termsRelativeLayout = itemView.findViewById(R.id.termsRelativeLayout);
                    break;
                default:
                    noItemRefreshButton = itemView.findViewById(R.id.noItemRefreshButton);
                    // The refresh listener is set once here, because onBindViewHolder binds
                    // nothing for the no-data row.
                    noItemRefreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new RefreshEvent("poi"));
                        }
                    });


                    break;
            }
        }
    }

    public PoiAdapter(Context context) {
        this.context = context;

        // Without a context, sharedPreferences stays null and binding skips the distance text.
        if (context != null) {
            sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder;

        // Any view type other than the three named ones, including NO_DATA and NO_EXIST, inflates
        // the no-data layout.
        switch (viewType) {
            case ROW_ITEM:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poi,
                        parent, false);
                viewHolder = new ViewHolder(itemView, ROW_ITEM);
                break;
            case HEADER_ITEM:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poi_header,
                        parent, false);
                viewHolder = new ViewHolder(itemView, HEADER_ITEM);
                break;
            case ROW_TERMS:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poi_terms,
                        parent, false);
                viewHolder = new ViewHolder(itemView, ROW_TERMS);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poi_no_data,
                        parent, false);
                viewHolder = new ViewHolder(itemView, NO_DATA);
                break;
        }
        return viewHolder;
    }

    /**
     * The API level requirement follows from Context.getDrawable, which sets the favourite icon
     * below.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        int viewType2 = getItemViewType(position + 1);
        String tmp;
        // Carried by the favourite event as the row's adapter position at bind time, the index
        // that updateItemFav and deleteItem take.
        final Integer pos = position;

        switch (viewType) {
            case ROW_ITEM:
                // setNoData puts a placeholder Poi in itemData. This guard keeps a ROW_ITEM bind
                // from treating it as a real Poi.
                if (!noData && itemData.size() > 0) {
                    final Poi poi = (Poi) itemData.get(position);
                    holder.boundPoi = poi;

                    //set images
                    if (poi.poiImages.size() > 0) {
                        // Downloads start only while poiImagesBm is empty: one request per image
                        // URL. Once any bitmap is there, later binds reuse what has arrived
                        // instead of downloading again.
                        if (poi.poiImagesBm.size() == 0) {
                            holder.poiSliderViewPager.setVisibility(View.GONE);
                            holder.poiSliderViewPager.setAdapter(null);
                            for (int i = 0; i < poi.poiImages.size(); i++) {
                                // Each request keeps its own index, so tmpImages is keyed by image
                                // index, and a repeated download of the same index replaces its
                                // bitmap rather than adding a second one.
                                final int x = i;
                                RequestParams requestParams = new RequestParams();
                                RestClient.getFromUrl(poi.poiImages.get(i).largeImageUrl, requestParams, new BinaryHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                        Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                                        // Results arrive in any order; poiImagesBm is rebuilt from
                                        // tmpImages each time, so it grows by one for each
                                        // finished download.
                                        poi.tmpImages.put(x, bm);
                                        // Only while the holder still shows this Poi; otherwise
                                        // the bitmaps are only kept for the Poi's next bind.
                                        if (holder.boundPoi == poi)
                                            checkImages(holder, poi);
                                        else {
                                            poi.poiImagesBm.clear();
                                            poi.poiImagesBm.addAll(poi.tmpImages.values());
                                        }
                                    }

                                    // A failed download adds nothing to tmpImages, so poiImagesBm
                                    // stays shorter than poiImages.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                                    }
                                });
                            }
                        } else {
                            // The slider is cleared first, so a recycled holder does not keep the
                            // images of another Poi. Each slider gets its own copy of the list,
                            // which checkImages refills while other rows may still show it.
                            holder.poiSliderViewPager.setVisibility(View.GONE);
                            holder.poiSliderViewPager.setAdapter(null);

                            //add images for slider
                            if (poi.poiImages.size() == poi.poiImagesBm.size() && poi.poiImagesBm.size() > 0) {
                                holder.poiSliderViewPager.setVisibility(View.VISIBLE);
                                holder.poiSliderViewPager.removeAllViews();
                                holder.poiSliderViewPager.setAdapter(new MultiViewSliderAdapter(context, new ArrayList<>(poi.poiImagesBm), 1, poi));
                                // Paging is off when there is exactly one image URL, so a single
                                // image cannot be swiped.
                                holder.poiSliderViewPager.setPagingEnabled(poi.poiImages.size() != 1);
                            }
                        }
                    } else {
                        holder.poiSliderViewPager.setVisibility(View.GONE);
                    }

                    //set texts
                    holder.itemNameTextView.setText(poi.shortName);

                    //fav icon
                    if (poi.fav)
                        holder.itemFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_closed));
                    else
                        holder.itemFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_open));


                    //category
                    if (poi.category != null) {
                        // The category is shown as the value that MainActivity.poiCategories2 maps
                        // it to.
                        holder.itemInfoTextView.setText(MainActivity.poiCategories2.get(poi.category));
                    }

                    //distance general
                    String distance = "";
                    // A distance needs the preferences for the unit, plus both location and
                    // distance. If any of them is missing, the string stays empty and the distance
                    // views stay hidden below.
                    if (sharedPreferences != null && poi.location != null && poi.distance != null) {
                        MyUnit myUnit = MyUnits.getUnit(sharedPreferences);

                        // For unit ids up to 1, poi.distance is scaled by 1000 and shown as whole
                        // metres below 1000, otherwise scaled back with one decimal: 0.4 gives
                        // "400 m" and 12.34 gives "12.3 km". Other units pass the scaled value to
                        // MyUnits.getDistanceValue and append that unit's distAbr.
                        if (myUnit.id <= 1) {
                            float dist = poi.distance * 1000;
                            if (dist < 1000)
                                distance = String.format(Locale.ENGLISH, "%.0f", dist) + " m";
                            else {
                                dist = dist / 1000;
                                distance = String.format(Locale.ENGLISH, "%.1f", dist) + " km";

                            }
                        } else {
                            distance = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(Double.valueOf(poi.distance * 1000), sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                        }
                    }

                    // distance
                    holder.itemDistanceTextView.setVisibility(View.GONE);
                    // Both distance views are hidden first so a recycled holder drops the previous
                    // Poi's distance; they reappear only when a distance string was built.
                    holder.itemDistanceLabelTextView.setVisibility(View.GONE);
                    if (poi.city != null) {
                        holder.itemCityTextView.setText(poi.city);

                        if (!distance.equals("")) {
                            // With a city, the distance follows it after a dash, as " - 400 m ";
                            // without a city it stands alone as "400 m ".
                            distance = " - " + distance + " ";
                            holder.itemDistanceTextView.setText(distance);
                            holder.itemDistanceTextView.setVisibility(View.VISIBLE);
                            holder.itemDistanceLabelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (!distance.equals("")) {
                            distance = distance + " ";
                            holder.itemDistanceTextView.setText(distance);
                            holder.itemDistanceTextView.setVisibility(View.VISIBLE);
                            holder.itemDistanceLabelTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    //opened
                    if (poi.opened != null && poi.opened.booleanValue()) {
                        // A null opened flag is treated like false and hides the hours views.
                        holder.itemHoursImageView.setVisibility(View.VISIBLE);
                        holder.itemHoursTextView.setVisibility(View.VISIBLE);
                        holder.itemHoursTextView.setText(context.getText(R.string.poi_opened));
                    } else {
                        holder.itemHoursImageView.setVisibility(View.GONE);
                        holder.itemHoursTextView.setVisibility(View.GONE);
                    }

                    //event listener
                    //fav icon
                    holder.itemFavImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //send event
                            EventBus.getDefault().post(new FavouriteCallback(poi, pos));
                        }
                    });

                    //phone icon, shown when the Poi has a number
                    holder.itemPhoneImageView.setVisibility((poi.phone1 != null && !poi.phone1.equals("")) || (poi.phone2 != null && !poi.phone2.equals("")) ? View.VISIBLE : View.GONE);
                    // The call listener is attached even when the icon is hidden; the icon shows
                    // when phone1 or phone2 is non-empty.
                    holder.itemPhoneImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //send event
                            EventBus.getDefault().post(new CallEvent(poi));
                        }
                    });

                    //main layout
                    holder.itemConstraintLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //send event
                            EventBus.getDefault().post(new DetailsEvent(poi));
                        }
                    });


                    //user app rating := 1 - 5 star rating
                    if (poi.rateCount >= 0) {
                        // The average is rateSum over rateCount, and a count of 0 keeps 0.0. For
                        // example, rateSum 18 with rateCount 4 shows "4.5" and gives the bar 0.9,
                        // since the bar receives the average divided by 5.
                        Float avgRate = 0.0f;
                        if (poi.rateCount > 0)
                            avgRate = (float) poi.rateSum / (float) poi.rateCount;

                        holder.ratedItemTextView.setText(String.format(Locale.ENGLISH, "%.1f", avgRate));
                        holder.ratedItemRatingBar.setRating( avgRate / 5);

                        // The count is shown in parentheses, as "(4)".
                        String tmp2 = "(" + String.valueOf(poi.rateCount) + ")";
                        holder.ratedCountTextView.setText(tmp2);
                    } else {
                        // A negative rateCount shows the same as no ratings: "0.0", an empty bar
                        // and "(0)".
                        holder.ratedItemTextView.setText(String.format(Locale.ENGLISH, "%.1f", 0.0));
                        holder.ratedItemRatingBar.setRating(0.0f);
                        holder.ratedCountTextView.setText( "(0)");
                    }
                }
                break;
            case HEADER_ITEM:
                tmp = "";
                Integer headerItem = getHeaderItem(position);
                if (headerItem != null) {
                    // Header rows hold an Integer. A value of 5 shows the poi_to text, then 5,
                    // then map_km; any value of 1000 or more shows the poi_from text with a fixed
                    // 20.
                    if (headerItem < 1000)
                        tmp = context.getString(R.string.poi_to) + " " + headerItem + " " + context.getString(R.string.map_km);
                    else
                        tmp = context.getString(R.string.poi_from) + " 20 " + context.getString(R.string.map_km);
                }

                holder.headerTextView.setText(tmp);
                break;
            case ROW_TERMS:
                // Clicking the terms row only posts a TermsEvent.
                holder.termsRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //send event
                        EventBus.getDefault().post(new TermsEvent());
                    }
                });
                break;
            default:

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position's type is read from rowType. If itemData or rowType is empty, every position
        // yields NO_DATA, which is how the placeholder from setNoData reaches the no-data layout.
        // Positions past the end of rowType yield NO_EXIST.
        int viewType = ROW_ITEM;
        if (getItemCount() > 0 && rowType.size() > 0) {
            if (position < rowType.size())
                viewType = rowType.get(position);
            else return NO_EXIST;

        } else return NO_DATA;
        return viewType;
    }

    @Override
    public int getItemCount() {
        // The count follows itemData, not rowType: after setNoData(true) on an empty adapter there
        // is one placeholder object and no row types, giving one no-data row.
        return itemData.size();
    }

    private Integer getHeaderItem(int position) {
        Integer val = null;
        // Returns null for any row that is not a header; the cast relies on header rows having
        // been added with an Integer.
        if (getItemViewType(position) == HEADER_ITEM)
            val = (Integer) itemData.get(position);

        return val;
    }

    /**
     * Scans in order and returns the first ROW_ITEM position whose Poi id equals the given id, or
     * null if none does. Other row types are skipped, so their objects are never cast to Poi.
     */
    public Integer getItemPosition(Integer id) {
        Integer pos = null;

        for (int i = 0; i < rowType.size(); i++) {
            if (rowType.get(i).equals(ROW_ITEM)) {
                Poi poi = (Poi) itemData.get(i);
                if (poi.id.equals(id)) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Appends one row: id goes to itemData and pos to rowType as that row's view type. pos must
     * therefore be one of the type constants, and id must match it, a Poi for ROW_ITEM and an
     * Integer for HEADER_ITEM. Every call refreshes the whole list.
     */
    public void addItem(Object id, Integer pos) {
        //add to list
        itemData.add(id);
        rowType.add(pos);

        notifyDataSetChanged();
    }

    public void clearData() {
        // Resets the no-data flag together with both lists, so the next addItem calls start from
        // an empty list.
        noData = false;
        itemData.clear();
        rowType.clear();

        notifyDataSetChanged();
    }

    public void setNoData(boolean val) {
        // true appends a placeholder Poi to itemData only, leaving rowType alone; with an empty
        // rowType this gives a single no-data row. false clears itemData but not rowType.
        noData = val;
        if (val)
            itemData.add(new Poi());
        else
            itemData.clear();

        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // Removes the same index from both lists so they stay parallel; later rows move up by one.
        itemData.remove(position);
        rowType.remove(position);
        notifyDataSetChanged();
    }

    public void updateItemFav(int position, boolean val) {
        // The position must hold a ROW_ITEM row, because the object is cast to Poi.
        Poi poi = (Poi) itemData.get(position);
        poi.fav = val;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows before them are added or removed.
        return position;
    }

    /**
     * Rebuilds poi.poiImagesBm from every bitmap in tmpImages and shows it in the holder's slider
     * as soon as one exists, so images appear while other downloads are still running. Each later
     * download calls this again and replaces the slider's adapter. The slider gets a copy of the
     * list.
     */
    public void checkImages(ViewHolder holder, Poi poi) {
        holder.poiSliderViewPager.setVisibility(View.GONE);
        holder.poiSliderViewPager.setAdapter(null);

        // Clearing before refilling keeps repeated calls from listing a bitmap twice.
        poi.poiImagesBm.clear();

        Iterator it = poi.tmpImages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            poi.poiImagesBm.add((Bitmap) pair.getValue());
        }

        if (poi.poiImagesBm.size() > 0) {
            holder.poiSliderViewPager.removeAllViews();
            holder.poiSliderViewPager.setVisibility(View.VISIBLE);
            holder.poiSliderViewPager.setAdapter(new MultiViewSliderAdapter(context, new ArrayList<>(poi.poiImagesBm), 1, poi));
            holder.poiSliderViewPager.setPagingEnabled(poi.poiImages.size() != 1);
        }
    }
}
