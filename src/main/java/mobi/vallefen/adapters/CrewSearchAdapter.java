/*
 * Shows crew search results as a flat list of CrewUser rows, or a single empty-state row after
 * setNoData(true). Each row shows a name, or a fallback string when the name is empty, and an
 * avatar fetched by the member's uid and cached on the CrewUser. Picks are posted as
 * CrewSearchEvent on the default EventBus, and the adapter itself keeps no record of which rows
 * are checked.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.CrewSearchEvent;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.CrewUser;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter for crew search results; the noData flag chooses the view type, which selects between the
 * result layout and the empty-state layout.
 */
public class CrewSearchAdapter extends RecyclerView.Adapter<CrewSearchAdapter.ViewHolder> {

  private static final int ROW_ITEM = 0;
  private static final int ROW_NO_DATA = 1;
  private ArrayList<CrewUser> itemData = new ArrayList<>();
  private Context context;
  /**
   * Read by getItemViewType, onBindViewHolder and the ViewHolder constructor. While it is true,
   * every position takes the empty-state type, including results already in the list.
   */
  private boolean noData = false;

  public CrewSearchAdapter(Context context) {
    this.context = context;
  }

  public void addItem(CrewUser crewUser) {
    itemData.add(crewUser);
    notifyDataSetChanged();
  }

  public void clearData() {
    noData = false;
    itemData.clear();
    notifyDataSetChanged();
  }

  /**
   * Passing true appends a blank CrewUser so there is one position for the empty-state row.
   * Passing false drops every entry, the placeholder included.
   */
  public void setNoData(boolean noData) {
    this.noData = noData;
    if (noData) {
      itemData.add(new CrewUser());
    } else {
      itemData.clear();
    }
    notifyDataSetChanged();
  }

  public void deleteItem(int position) {
    itemData.remove(position);
    notifyDataSetChanged();
  }

  public CrewSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    // The layout depends on viewType, so holders are only reused for rows of the same layout.
    if (viewType == ROW_ITEM)
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_search, parent, false);
    else
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_no_data, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {

    // Nothing is bound while noData is set, since the empty-state layout shows no member data.
    if (!noData) {
      if (itemData.size() > 0) {

        final CrewUser data = itemData.get(position);

        if (!data.name.equals(""))
          holder.nameTextView.setText(data.name);
        else
          holder.nameTextView.setText(context.getString(R.string.users_item_no_boat_name));

        if (data.hasPhoto) {
          if (data.bitmap == null) {
            RequestParams params = new RequestParams();
            // Avatars here are requested by the member's uid from user_image.jpg.
            params.add("id", Integer.toString(data.uid));
            RestClient.get("user_image.jpg", params, new BinaryHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData.length > 0) {
                  Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                  // Caching on the CrewUser lets later binds use the bitmap directly. A null
                  // decode leaves it null, so the next bind downloads again.
                  data.bitmap = bm;
                  int current = holder.getAdapterPosition();
                  // Drops the reply if the holder is unbound or now shows a different CrewUser,
                  // compared by identity.
                  if (current != RecyclerView.NO_POSITION && current < itemData.size() && itemData.get(current) == data)
                    holder.avatarCircleImageView.setImageBitmap(bm);
                }
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

              }
            });
          } else
            holder.avatarCircleImageView.setImageBitmap(data.bitmap);
        } else {
          holder.avatarCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
        }

        // The row toggles the check and the radio button checks itself; both then post the same
        // event with no selection flag.
        holder.itemConstraintLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            holder.radioButton.setChecked(!holder.radioButton.isChecked());
            EventBus.getDefault().post(new CrewSearchEvent(data));
          }
        });

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            EventBus.getDefault().post(new CrewSearchEvent(data));
          }
        });

      }
    }
  }

  public int getItemViewType(int position) {
    return noData ? ROW_NO_DATA : ROW_ITEM;
  }

  public int getItemCount() {
    return itemData.size();
  }

  /**
   * Ids are plain positions, so they shift when entries are added or removed.
   */
  public long getItemId(int position) {
    return position;
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    CircleImageView avatarCircleImageView;
    TextView nameTextView;
    RadioButton radioButton;
    ConstraintLayout itemConstraintLayout;

    /**
     * Reads noData when the holder is created, the same flag onCreateViewHolder just used to pick
     * the layout. Empty-state holders therefore keep null fields, and they stay unfilled because
     * onBindViewHolder skips binding while noData is set.
     */
    ViewHolder(View v) {
      super(v);
      if (!noData) {
        itemConstraintLayout = v.findViewById(R.id.itemConstraintLayout);
        avatarCircleImageView = v.findViewById(R.id.avatarCircleImageView);
        nameTextView = v.findViewById(R.id.nameTextView);
        radioButton = v.findViewById(R.id.radioButton);
      }
    }
  }
}
