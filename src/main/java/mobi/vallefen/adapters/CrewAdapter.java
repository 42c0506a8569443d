/*
 * Feeds a RecyclerView of crew members grouped under text headers. Each crew row shows a name, an
 * avatar and a radio button. Rows live in two parallel lists: itemData holds a CrewUser or a
 * header String, and rowType holds the matching view type. getItemViewType reads rowType to choose
 * the layout that onCreateViewHolder inflates and onBindViewHolder fills. Avatars are downloaded
 * on first bind and cached on the CrewUser, checked state comes from the list given to setIds, and
 * row taps are posted as CrewSearchEvent on the default EventBus.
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

public class CrewAdapter extends RecyclerView.Adapter<CrewAdapter.ViewHolder> {

  public static final int ROW_ITEM = 0;
  public static final int HEADER_ITEM = 1;
  public static final int NO_DATA = 2;
  private static final int NO_EXIST = -1;
  /**
   * Index i here pairs with index i of rowType. addItem appends to both, and the no-data
   * placeholder is the one entry added without a row type.
   */
  private ArrayList<Object> itemData = new ArrayList<>();
  private ArrayList<Integer> rowType = new ArrayList<>();
  /**
   * Ids of the members to show as checked, matched against CrewUser.id on each bind.
   */
  private ArrayList<Integer> ids = new ArrayList<>();
  private Context context;
  private boolean noData = false;

  public CrewAdapter(Context context) {
    this.context = context;
  }

  public void addItem(Object object, int type) {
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
   * Passing true appends a blank CrewUser with no row type. If rowType is empty, getItemViewType
   * reports NO_DATA; otherwise the placeholder lies past rowType and reports NO_EXIST, which
   * onCreateViewHolder also maps to the empty-state layout. Passing false empties both lists.
   */
  public void setNoData(boolean noData) {
    this.noData = noData;
    if (noData) {
      itemData.add(new CrewUser());
    } else {
      itemData.clear();
      rowType.clear();
    }
    notifyDataSetChanged();
  }

  /**
   * Removes the entry from itemData and, when one is recorded, its row type, so both lists stay
   * aligned.
   */
  public void deleteItem(int position) {
    itemData.remove(position);
    // Lets the placeholder be removed: with itemData [placeholder] and rowType [], position 0
    // skips the second removal instead of throwing.
    if (position < rowType.size())
      rowType.remove(position);
    notifyDataSetChanged();
  }

  public CrewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    ViewHolder row = null;

    // Any viewType other than ROW_ITEM or HEADER_ITEM, NO_DATA and NO_EXIST included, inflates the
    // empty-state layout, and its holder is built with type 2 so that no row or header views are
    // looked up.
    if (viewType == ROW_ITEM) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_search, parent, false);
      row = new ViewHolder(view, viewType);
    } else if (viewType == HEADER_ITEM) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_header, parent, false);
      row = new ViewHolder(view, viewType);
    } else {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_no_data, parent, false);
      row = new ViewHolder(view, 2);
    }

    return row;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {


    int type = getItemViewType(position);
    // Looks one position ahead. For example, with rowType [HEADER_ITEM, ROW_ITEM, ROW_ITEM],
    // position 2 asks for 3 and gets NO_EXIST. A row followed by a header still gets the dashed
    // border.
    int typeNext = getItemViewType(position + 1);

    switch (type) {
      case ROW_ITEM: {
        if (itemData.size() > 0) {

          // The last row is drawn without the bottom divider
          if (typeNext != NO_EXIST)
            holder.wrapperConstraintLayout.setBackground(context.getDrawable(R.drawable.style_border_bottom_grey_dash_clickable));
          else
            holder.wrapperConstraintLayout.setBackground(context.getDrawable(R.drawable.style_transparent_clickable));

          final CrewUser data = getCrewItem(position);

          if (data != null) {

            if (!data.name.equals(""))
              holder.nameTextView.setText(data.name);
            else
              holder.nameTextView.setText(context.getString(R.string.users_item_no_boat_name));

            if (data.hasPhoto) {
              if (data.bitmap == null) {
                // Setting the default avatar first keeps a recycled holder from showing another
                // member's picture while the download runs.
                holder.avatarCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
                RequestParams params = new RequestParams();
                params.add("id", Integer.toString(data.id));
                RestClient.get("history_crew_image.jpg", params, new BinaryHttpResponseHandler() {
                  @Override
                  public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    if (binaryData.length > 0) {
                      Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                      // Caching on the CrewUser sends later binds to the else branch with no
                      // download. If BitmapFactory cannot decode the bytes it returns null, so the
                      // next bind requests the image again.
                      data.bitmap = bm;
                      int current = holder.getAdapterPosition();
                      // getAdapterPosition is -1 once the holder is unbound, and the identity
                      // check drops the reply if the holder now shows a different member.
                      if (current >= 0 && current < itemData.size() && itemData.get(current) == data)
                        holder.avatarCircleImageView.setImageBitmap(bm);
                    }
                  }

                  // On failure the default avatar set before the request stays.
                  @Override
                  public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                  }
                });
              } else
                holder.avatarCircleImageView.setImageBitmap(data.bitmap);
            } else {
              holder.avatarCircleImageView.setImageDrawable(context.getDrawable(R.drawable.ic_no_user_image));
            }

            // Recomputed from ids on every bind, so a recycled holder never keeps its previous
            // row's check.
            holder.radioButton.setChecked(ids.contains(data.id));

            holder.itemConstraintLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // The toggle leaves ids unchanged, so the next bind of this row restores whatever
                // ids implies. The event carries the member and the new checked state.
                holder.radioButton.setChecked(!holder.radioButton.isChecked());
                EventBus.getDefault().post(new CrewSearchEvent(data, holder.radioButton.isChecked()));
              }
            });
          }
        }
      }
      break;
      case HEADER_ITEM: {
        String data = getHeaderItem(position);
        holder.headerTextView.setText(data);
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

  /**
   * Ids are plain positions, so they shift when entries are added or removed.
   */
  public long getItemId(int position) {
    return position;
  }

  private CrewUser getCrewItem(int position) {
    int viewType = getItemViewType(position);
    return (viewType == ROW_ITEM) ? (CrewUser) itemData.get(position) : null;
  }

  private String getHeaderItem(int position) {
    int viewType = getItemViewType(position);
    return (viewType == HEADER_ITEM) ? (String) itemData.get(position) : null;
  }

  public void setIds(ArrayList<Integer> ids) {
    // Keeps the caller's list itself, so changes the caller later makes to it show up on the next
    // bind.
    this.ids = ids;
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    CircleImageView avatarCircleImageView;
    TextView nameTextView;
    RadioButton radioButton;
    ConstraintLayout itemConstraintLayout;
    ConstraintLayout wrapperConstraintLayout;
    TextView headerTextView;

    /**
     * Only the given layout's views are looked up and the other fields stay null. RecyclerView
     * binds a holder only at positions whose view type matches the one it was created with.
     */
    ViewHolder(View v, int type) {
      super(v);
      switch (type) {
        case ROW_ITEM: {
          itemConstraintLayout = v.findViewById(R.id.itemConstraintLayout);
          wrapperConstraintLayout = v.findViewById(R.id.wrapperConstraintLayout);
          avatarCircleImageView = v.findViewById(R.id.avatarCircleImageView);
          nameTextView = v.findViewById(R.id.nameTextView);
          radioButton = v.findViewById(R.id.radioButton);
        }
        break;
        case HEADER_ITEM: {
          headerTextView = v.findViewById(R.id.headerTextView);
        }
        break;
      }
    }
  }
}
