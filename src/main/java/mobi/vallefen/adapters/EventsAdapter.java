/*
 * Feeds a RecyclerView of events grouped under distance headers, plus an empty-state row with a
 * refresh button. itemData holds an Event or an Integer header value at each position, and rowType
 * holds the matching view type. getItemViewType reads rowType to pick the layout. onBindViewHolder
 * fills each row with a name, image, dates, place and a distance in the unit stored in shared
 * preferences. Taps are posted on the default EventBus rather than handled here: DetailsEvent for
 * a row, FavouriteCallback for its heart and RefreshEvent from the empty-state button.
 * updateItemFav and getItemPosition locate and change a row by position or by event id.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;

import org.greenrobot.eventbus.EventBus;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

  public static final int ROW_ITEM = 0;
  public static final int HEADER_ITEM = 1;
  public static final int NO_DATA = 2;
  public static final int NO_EXIST = -1;
  private ArrayList<Object> itemData = new ArrayList<>();
  private ArrayList<Integer> rowType = new ArrayList<>();
  /**
   * Null when the adapter is built with a null context, in which case no distance text is shown.
   */
  public SharedPreferences sharedPreferences;
  private Context context;
  private boolean noData = false;

  public EventsAdapter(Context context) {
    this.context = context;
    if (context != null)
      sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
  }

  public void addItem(Object object, Integer type) {
    itemData.add(object);
    rowType.add(type);
    notifyDataSetChanged();
  }

  public void clearData() {
    noData = false;
    itemData.clear();
    rowType.clear();
    notifyDataSetChanged();
  }

  /**
   * Passing true appends a blank Event without a row type. With rowType empty, getItemViewType
   * then returns NO_DATA and the refresh layout shows.
   */
  public void setNoData(boolean noData) {
    this.noData = noData;
    if (noData) {
      itemData.add(new Event());
    } else {
      itemData.clear();
    }
    notifyDataSetChanged();
  }

  /**
   * position must hold an entry that has a row type. itemData shrinks first, so for the no-data
   * placeholder rowType.remove throws IndexOutOfBoundsException after that entry is already gone.
   */
  public void deleteItem(int position) {
    itemData.remove(position);
    rowType.remove(position);
    notifyDataSetChanged();
  }

  /**
   * position must hold an Event, since a header Integer fails the cast with ClassCastException.
   * The full refresh redraws the heart icon.
   */
  public void updateItemFav(int position, boolean fav) {
    ((Event) itemData.get(position)).fav = fav;
    notifyDataSetChanged();
  }

  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    EventsAdapter.ViewHolder row = null;

    // Types other than ROW_ITEM and HEADER_ITEM, NO_EXIST included, get the empty-state layout
    // with its refresh button.
    if (viewType == ROW_ITEM) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
      row = new EventsAdapter.ViewHolder(view, ROW_ITEM);
    } else if (viewType == HEADER_ITEM) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_header, parent, false);
      row = new EventsAdapter.ViewHolder(view, HEADER_ITEM);
    } else {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_no_data, parent, false);
      row = new EventsAdapter.ViewHolder(view, 2);
    }

    return row;
  }

  public void onBindViewHolder(final EventsAdapter.ViewHolder holder, final int position) {
    int type = getItemViewType(position);
    int typeNext = getItemViewType(position + 1);

    switch (type) {
      case ROW_ITEM: {
        if (!noData && itemData.size() > 0) {
          final Event event = (Event) itemData.get(position);

          if (event.name != null && !event.name.equals(""))
            holder.itemNameTextView.setText(event.name);
          else
            holder.itemNameTextView.setText("");

          // Set before the request so the check in onSuccess compares against the event of the
          // latest bind.
          holder.itemImageView.setTag(event);
          if (event.image != null) {
            // The placeholder is stretched with FIT_XY until the photo arrives, and the photo is
            // then shown with CENTER_CROP.
            holder.itemImageView.setImageResource(R.drawable.bitmap_background_event);
            holder.itemImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            RequestParams params = new RequestParams();
            // Each bind starts a fresh download with no caching; a late reply is ignored when the
            // holder has been rebound to another event.
            RestClient.getFromUrl(event.image, params, new BinaryHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (holder.itemImageView.getTag() != event)
                  return;
                Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                holder.itemImageView.setImageBitmap(bm);
                holder.itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

              }
            });
          } else {
            holder.itemImageView.setImageResource(R.drawable.bitmap_background_event);
            holder.itemImageView.setScaleType(ImageView.ScaleType.FIT_XY);
          }

          // Filled heart for favourites, outline heart otherwise.
          if (event.fav)
            holder.itemFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_closed));
          else
            holder.itemFavImageView.setImageDrawable(context.getDrawable(R.drawable.heart_big_open));

          // Captured at bind time. Every mutator here calls notifyDataSetChanged, so bound rows
          // are rebound with their current positions.
          final Integer pos = position;
          holder.itemFavImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              EventBus.getDefault().post(new FavouriteCallback(event, pos));
            }
          });

          // Both dates give a range text and a start alone gives a single date text. With no
          // start, the info line is hidden.
          if (event.start != null)
            if (event.end != null)
              holder.itemInfoTextView.setText(Names.getNiceDatesWithTimeNoTimeZone(event.start, event.end, true, false, true));
            else
              holder.itemInfoTextView.setText(Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(event.start, true, false));
          else
            holder.itemInfoTextView.setVisibility(View.GONE);

          String distance = "";
          // Distance text needs preferences, a location and a distance. Without them it stays
          // empty and only the place, if any, is shown.
          if (sharedPreferences != null && event.location != null && event.distance != null) {
            MyUnit myUnit = MyUnits.getUnit(sharedPreferences);
            // Scaled by 1000 and labelled in m or km, so event.distance is handled as kilometres.
            // For example, 0.45 gives dis 450 and "450 m", and 3.27 gives 3270 and "3.3 km".
            float dis = event.distance * 1000;
            // Unit ids of 1 or below use this metric text. Other units pass the metre value to
            // MyUnits.getDistanceValue and append that unit's distAbr. Locale.ENGLISH keeps a dot
            // as the decimal separator.
            if (myUnit.id <= 1) {
              if (dis < 1000)
                distance = String.format(Locale.ENGLISH, "%.0f", dis) + " m";
              else
                distance = String.format(Locale.ENGLISH, "%.1f", dis / 1000) + " km";
            } else
              distance = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(Double.valueOf(dis), sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
          }

          // With a place, the distance follows it after a dash, as " - 450 m ". Without a place,
          // the city text is hidden and the city icon stays only when there is a distance to show
          // beside it.
          if (event.place != null) {
            holder.itemCityImageView.setVisibility(View.VISIBLE);
            holder.itemCityTextView.setVisibility(View.VISIBLE);
            holder.itemCityTextView.setText(event.place);
            if (!distance.equals("")) {
              distance = " - " + distance + " ";
              holder.itemDistanceTextView.setText(distance);
              holder.itemDistanceTextView.setVisibility(View.VISIBLE);
              holder.itemDistanceLabelTextView.setVisibility(View.VISIBLE);
            }
          } else {
            holder.itemCityTextView.setVisibility(View.GONE);
            if (!distance.equals("")) {
              distance += " ";
              holder.itemDistanceTextView.setText(distance);
              holder.itemDistanceTextView.setVisibility(View.VISIBLE);
              holder.itemDistanceLabelTextView.setVisibility(View.VISIBLE);
            } else {
              holder.itemCityImageView.setVisibility(View.GONE);
            }
          }

          holder.itemConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              EventBus.getDefault().post(new DetailsEvent(event));
            }
          });
        }
      }
      break;
      case HEADER_ITEM: {
        Integer data = getHeaderItem(position);
        String text = "";
        if (data != null) {
          // Values under 1000 print as an upper bound, so 5 gives poi_to, 5, then map_km. Any
          // value of 1000 or more prints poi_from with a fixed 20 instead of the value.
          if (data < 1000)
            text = context.getString(R.string.poi_to) + " " + data + " " + context.getString(R.string.map_km);
          else
            text = context.getString(R.string.poi_from) + " 20 " + context.getString(R.string.map_km);
        }
        holder.headerTextView.setText(text);
      }
      break;
    }
  }

  /**
   * Empty itemData, or entries with no row types at all, give NO_DATA. A position past the end of
   * rowType gives NO_EXIST.
   */
  public int getItemViewType(int position) {
    if (getItemCount() > 0 && rowType.size() > 0)
      if (position < rowType.size())
        return rowType.get(position);
      else
        return NO_EXIST;
    return NO_DATA;
  }

  public int getItemCount() {
    return itemData.size();
  }

  private Integer getHeaderItem(int position) {
    int viewType = getItemViewType(position);
    return (viewType == HEADER_ITEM) ? (Integer) itemData.get(position) : null;
  }

  /**
   * Scans event rows only and compares ids with equals, so boxed Integers match by value. Returns
   * the first matching index, or null when none matches, so the result must be checked before
   * unboxing.
   */
  public Integer getItemPosition(Integer id) {
    for (int i = 0; i < rowType.size(); i++) {
      if (rowType.get(i).equals(EventsAdapter.ROW_ITEM)) {
        if (((Event) itemData.get(i)).id.equals(id))
          return i;
      }
    }
    return null;
  }

  /**
   * Ids are plain positions, so they shift when entries are added or removed.
   */
  public long getItemId(int position) {
    return position;
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    TextView headerTextView;

    TextView itemInfoTextView;
    TextView itemCityTextView;
    TextView itemDistanceTextView;
    TextView itemNameTextView;
    TextView itemValTextView;
    ImageView itemFavImageView;
    ImageView itemImageView;
    ImageView itemCityImageView;
    TextView itemDistanceLabelTextView;
    ConstraintLayout itemConstraintLayout;
    Button noItemRefreshButton;

    ViewHolder(View v, int type) {
      super(v);
      switch (type) {
        case ROW_ITEM: {
          itemConstraintLayout = v.findViewById(R.id.itemConstraintLayout);
          itemImageView = v.findViewById(R.id.itemImageView);
          itemNameTextView = v.findViewById(R.id.itemNameTextView);
          itemInfoTextView = v.findViewById(R.id.itemInfoTextView);
          itemFavImageView = v.findViewById(R.id.itemFavImageView);
          itemCityImageView = v.findViewById(R.id.itemCityImageView);
          itemCityTextView = v.findViewById(R.id.itemCityTextView);
          itemDistanceTextView = v.findViewById(R.id.itemDistanceTextView);
          itemDistanceLabelTextView = v.findViewById(R.id.itemDistanceLabelTextView);
        }
        break;
        case HEADER_ITEM: {
          headerTextView = v.findViewById(R.id.headerTextView);
        }
        break;
        // Case 2 is NO_DATA, and onCreateViewHolder passes it for every type that is neither row
        // nor header. The refresh listener is wired once here because onBindViewHolder fills
        // nothing for this type.
        case 2: {
          noItemRefreshButton = v.findViewById(R.id.noItemRefreshButton);
          noItemRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              EventBus.getDefault().post(new RefreshEvent("event"));
            }
          });
        }
        break;
      }
    }
  }
}
