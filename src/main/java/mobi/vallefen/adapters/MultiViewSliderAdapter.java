/*
 * Supplies ViewPager pages in one of four modes fixed at construction: POI photo gallery, POI
 * photo list, POI cards and event cards. Each constructor fills only the data field its mode
 * needs, and getCount and instantiateItem read that field by mode, so mode and constructor must
 * match. instantiateItem inflates and fills a page, and for cards it may start an asynchronous
 * download that puts the decoded bitmap into the page's ImageView when it arrives. It then adds
 * the view to the pager and returns it as the page key, which isViewFromObject compares by
 * identity and destroyItem removes. Clicks on list and card pages are posted as EventBus events.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.DeepDetailsEvent;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiImages;

import org.greenrobot.eventbus.EventBus;

public class MultiViewSliderAdapter extends PagerAdapter {

    /**
     * Mode codes that choose page width, page count and layout. Any other value is handled like
     * MODE_POI_GALLERY in all three places.
     */
    public static final int MODE_POI_GALLERY = 0;
    public static final int MODE_POI_LIST = 1;
    public static final int MODE_POI_CARD = 2;
    public static final int MODE_EVENT_CARD = 3;

    private Context context;
    /**
     * Bitmaps shown in gallery and list modes. getCount turns a null list into one page and an
     * empty list into zero pages.
     */
    private List<Bitmap> poiImages;
    private ArrayList<Event> events;
    /**
     * Drawable shown in MODE_POI_LIST when poiImages is null.
     */
    private int imageResourceId;
    private int mode;
    /**
     * The single POI posted in a DetailsEvent when any list page is clicked. Card mode uses each
     * page's own POI instead.
     */
    private Poi poi;
    private ArrayList<Poi> pois;


    /**
     * Gallery or list mode over bitmaps, with the POI that list-page clicks report.
     */
    public MultiViewSliderAdapter(Context context, List<Bitmap> poiImages, int mode, Poi poi) {
        this.context = context;
        this.poiImages = poiImages;
        this.mode = mode;
        this.poi = poi;
    }

    public MultiViewSliderAdapter(Context context, List<Bitmap> poiImages, int mode) {
        this.context = context;
        this.poiImages = poiImages;
        this.mode = mode;
    }

    /**
     * Event cards. events must be non-null, because getCount reads its size in MODE_EVENT_CARD.
     */
    public MultiViewSliderAdapter(Context context, ArrayList<Event> events, int mode) {
        this.context = context;
        this.events = events;
        this.mode = mode;
    }

    /**
     * POI cards. The parameter order differs from the events constructor because both lists erase
     * to ArrayList, and two constructors with the same erased signature would not compile.
     */
    public MultiViewSliderAdapter(Context context, int mode, ArrayList<Poi> pois) {
        this.context = context;
        this.pois = pois;
        this.mode = mode;
    }

    /**
     * List mode with a fixed drawable and no bitmaps. poiImages stays null, so getCount reports
     * one page.
     */
    public MultiViewSliderAdapter(Context context, int imageResourceId, int mode, Poi poi) {
        this.context = context;
        this.imageResourceId = imageResourceId;
        this.mode = mode;
        this.poi = poi;
    }

    /**
     * Returns the fraction of the pager width each page takes: 0.85 for cards and 0.9 otherwise.
     * The remaining 15% or 10% of the width is where the next page shows beside the current one.
     */
    @Override
    public float getPageWidth(int position) {
        switch (mode) {
            case MODE_POI_CARD:
            case MODE_EVENT_CARD:
                return 0.85f;
            case MODE_POI_GALLERY:
            case MODE_POI_LIST:
            default:
                return 0.9f;
        }
    }

    /**
     * Gallery, list and unknown modes count bitmaps, giving one page when the list is null.
     * MODE_POI_CARD counts pois and MODE_EVENT_CARD counts events.
     */
    @Override
    public int getCount() {
        if (mode != MODE_POI_CARD && mode != MODE_EVENT_CARD)
            return (poiImages != null) ? poiImages.size() : 1;
        else if (mode == MODE_POI_CARD)
            return pois.size();
        else
            return events.size();
    }

    /**
     * instantiateItem returns the inflated view itself as the page key, so an identity comparison
     * is enough here.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Builds one page for the current mode and registers it with the pager. Card pages may still
     * be waiting for their image when this returns.
     */
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = null;

        // Get LayoutInflater object to inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout
        switch (mode) {
            case MODE_POI_GALLERY:
            default:
                // Gallery pages show the bitmap at this position, so poiImages must be non-null in
                // this mode.
                itemView = inflater.inflate(R.layout.slider_poi_gallery, null);
                ImageView imageView = itemView.findViewById(R.id.poiGalleryImageView);
                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), poiImages.get(position)));
                break;
            case MODE_POI_LIST:
                itemView = inflater.inflate(R.layout.slider_poi_list, null);
                ConstraintLayout constraintLayout = itemView.findViewById(R.id.sliderConstraintLayout);
                constraintLayout.setBackgroundColor(context.getColor(R.color.background));
                ImageView imageViewList = itemView.findViewById(R.id.poiListGalleryImageView);

                // With bitmaps the page shows the one at this position. The else branch is reached
                // for a null list, where getCount gives one page, and it stretches the fixed
                // drawable with FIT_XY.
                if (poiImages != null && poiImages.size() > 0) {
                    Bitmap bitmap = poiImages.get(position);
                    imageViewList.setImageBitmap(bitmap);
                } else {
                    imageViewList.setImageResource(imageResourceId);
                    imageViewList.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                imageViewList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every list page posts the same adapter-level poi, whichever image was
                        // tapped.
                        EventBus.getDefault().post(new DetailsEvent(poi));
                    }
                });
                break;
            case MODE_POI_CARD:
                itemView = inflater.inflate(R.layout.slider_poi_card, null);

                ConstraintLayout cardConstraintLayout = itemView.findViewById(R.id.itemCardConstraintLayout);
                ImageView imageCardView = itemView.findViewById(R.id.poiItemImageView);
                TextView nameTextView = itemView.findViewById(R.id.poiItemNameTextView);
                TextView cityTextView = itemView.findViewById(R.id.poiItemCityTextView);
                RatingBar ratingBar = itemView.findViewById(R.id.ratedItemRatingBar);
                TextView ratedTextView = itemView.findViewById(R.id.ratedItemTextView);
                TextView ratedCountTextView = itemView.findViewById(R.id.ratedCountTextView);
                ImageView hoursImageView = itemView.findViewById(R.id.itemHoursImageView);
                TextView hoursTextView = itemView.findViewById(R.id.itemHoursTextView);

                // This local poi shadows the field, so the card's click listener posts this page's
                // own POI.
                final Poi poi = pois.get(position);

                // Image sources are tried in order: first the first entry's large image URL, then
                // the backend poi_image.jpg request when photo is true, then a category background
                // drawable. With none of these the layout's own image stays. Both downloads are
                // asynchronous: on success the bytes are decoded and set on the captured
                // ImageView, and the empty onFailure leaves it unchanged.
                if (poi.poiImages.size() > 0) {
                    final PoiImages poiImage = poi.poiImages.get(0);
                    RequestParams params = new RequestParams();
                    RestClient.getFromUrl(poiImage.largeImageUrl, params, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            imageCardView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        }
                    });
                } else if (poi.photo != null && poi.photo) {
                    RequestParams params = new RequestParams();

                    params.add("id", Integer.toString(poi.id));
                    params.add("type", "1");
                    RestClient.get("poi_image.jpg", params, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            imageCardView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        }
                    });
                } else if (poi.category != null && MainActivity.poiCategoriesImagesBg.containsKey(poi.category)) {
                    // The category map gives a drawable name, and getIdentifier resolves it to an
                    // id in this package. The name must exist, since getIdentifier returns 0 for
                    // an unknown name and getDrawable then throws Resources.NotFoundException.
                    // This sets the background, not the image.
                    String imageName = MainActivity.poiCategoriesImagesBg.get(poi.category);
                    int imageId = context.getResources().getIdentifier(imageName,
                            "drawable", context.getPackageName());

                    imageCardView.setBackground(context.getDrawable(imageId));
                }

                nameTextView.setText(poi.name);

                if (poi.city != null)
                    cityTextView.setText(poi.city);


                // The average is rateSum divided by rateCount in float. For example, rateSum 18
                // and rateCount 4 give 4.5, shown as "4.5" with setRating(0.9f) and "(4)". A count
                // of 0 shows 0.0 and "(0)", and a negative count takes the else branch with the
                // same zeros. Locale.ENGLISH keeps the decimal separator a dot in every device
                // locale.
                if (poi.rateCount >= 0) {
                    float value = 0;

                    if (poi.rateCount > 0)
                        value = Float.valueOf((float) poi.rateSum / poi.rateCount);
                    ratedTextView.setText(String.format(Locale.ENGLISH, "%.1f", value));
                    ratingBar.setRating(value / 5);
                    ratedCountTextView.setText("(" + String.valueOf(poi.rateCount) + ")");
                } else {
                    ratedTextView.setText(String.format(Locale.ENGLISH, "%.1f", 0f));
                    ratingBar.setRating(0f);
                    ratedCountTextView.setText("(" + 0 + ")");
                }

                // The hours views are only ever made visible here. POIs whose opened flag is null
                // or false keep whatever visibility the layout gives them.
                if (poi.opened != null && poi.opened) {
                    hoursImageView.setVisibility(View.VISIBLE);
                    hoursTextView.setVisibility(View.VISIBLE);
                }

                cardConstraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new DeepDetailsEvent(poi, 1));
                    }
                });
                break;
            case MODE_EVENT_CARD:
                itemView = inflater.inflate(R.layout.slider_events_card, null);

                ConstraintLayout constraint = (ConstraintLayout) itemView.findViewById(R.id.itemCardConstraintLayout);
                ImageView itemImageView = (ImageView) itemView.findViewById(R.id.itemImageView);
                TextView itemNameTextView = (TextView) itemView.findViewById(R.id.itemNameTextView);
                TextView itemInfoTextView = (TextView) itemView.findViewById(R.id.itemInfoTextView);
                TextView itemCityTextView = (TextView) itemView.findViewById(R.id.itemCityTextView);

                final Event event = events.get(position);

                // Event pages download the event image and crop it to fill the view. Without an
                // image URL they show the stock event background stretched with FIT_XY.
                if (event.image != null) {
                    RequestParams params = new RequestParams();

                    RestClient.getFromUrl(event.image, params, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            itemImageView.setImageBitmap(bitmap);
                            itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        }
                    });
                } else {
                    itemImageView.setImageResource(R.drawable.bitmap_background_event);
                    itemImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                if (event.name != null && !event.name.equals(""))
                    itemNameTextView.setText(event.name);
                else
                    itemNameTextView.setText("");

                // With both start and end the info line shows a date range, and with only start it
                // shows a single date. With no start it is hidden.
                if (event.start != null) {
                    if (event.end != null) {
                        itemInfoTextView.setText(Names.getNiceDatesWithTimeNoTimeZone(event.start, event.end, true, false, true));
                    } else {
                        itemInfoTextView.setText(Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(event.start, true, false));
                    }
                } else {
                    itemInfoTextView.setVisibility(View.GONE);
                    itemInfoTextView.setVisibility(View.GONE);
                }

                if (event.place != null)
                    itemCityTextView.setText(event.place);

                constraint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new DeepDetailsEvent(event, 1));
                    }
                });
                break;
        }

        notifyDataSetChanged();
        // Add the page to the ViewPager
        ((ViewPager) container).addView(itemView, 0);
        // The returned view is both the page content and its key for isViewFromObject and
        // destroyItem.
        return itemView;
    }

    /**
     * The object passed in is the view that instantiateItem returned for this position, so it can
     * be removed from the pager directly.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        notifyDataSetChanged();
        ((ViewPager) container).removeView((View) object);
    }
}
