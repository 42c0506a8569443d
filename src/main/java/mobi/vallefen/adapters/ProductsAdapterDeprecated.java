/*
 * Shows purchasable map products in a RecyclerView. Each row pairs a billing SkuDetails with a
 * MapProduct and a bought flag, held in three parallel lists that addItem fills. The noData flag
 * chooses between the product layout and a no-data layout with a refresh button, both at inflation
 * and inside ViewHolder. setNoData(true) puts one placeholder into itemData so that a row exists
 * to show that layout, and the row count comes from itemData alone. Taps are only signalled: the
 * buy button posts a ProductBuyEventDeprecated and the refresh button a RefreshEvent with
 * "products" on the default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ProductBuyEventDeprecated;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MapProduct;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class ProductsAdapterDeprecated extends RecyclerView.Adapter<ProductsAdapterDeprecated.ViewHolder> {

    private static final int ROW_ITEM = 0;

    /**
     * Reads the outer adapter's noData when constructed, so a holder finds only the views of the
     * layout inflated under the same flag; the other group of fields stays null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mapImageView;

        TextView nameTextView;
        TextView areaTextView;
        TextView locationTextView;
        Button buyButton;
        TextView priceTextView;

        Button noItemRefreshButton;

        ViewHolder(View view)
        {
            super(view);

            if (!noData) {
                mapImageView = view.findViewById(R.id.mapImageView);

                nameTextView = view.findViewById(R.id.nameTextView);
                areaTextView = view.findViewById(R.id.areaTextView);
                locationTextView = view.findViewById(R.id.locationTextView);
                buyButton = view.findViewById(R.id.buyButton);
                priceTextView = view.findViewById(R.id.priceTextView);
            }
            else {
                noItemRefreshButton = view.findViewById(R.id.noItemRefreshButton);

                noItemRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new RefreshEvent("products"));
                    }
                });
            }
        }
    }

    /**
     * addItem and clearData keep the three lists index-aligned; in no-data mode only itemData
     * holds the placeholder, so it can be one longer than the other two.
     */
    private ArrayList<SkuDetails> itemData = new ArrayList<>();
    private ArrayList<MapProduct> itemProductData = new ArrayList<>();
    private ArrayList<Boolean> boughtProducts = new ArrayList<>();
    private Context context;
    private boolean noData = false;

    public ProductsAdapterDeprecated(Context context)
    {
        this.context = context;
    }

    /**
     * Appends to all three lists and refreshes the whole list on each call, so adding n products
     * triggers n full refreshes.
     */
    public void addItem(SkuDetails skuDetailsData, MapProduct productData, boolean isBought)
    {
        itemData.add(skuDetailsData);
        itemProductData.add(productData);
        boughtProducts.add(isBought);
        notifyDataSetChanged();
    }

    /**
     * Also leaves no-data mode, so rows inflated afterwards use the product layout.
     */
    public void clearData()
    {
        noData = false;
        itemData.clear();
        itemProductData.clear();
        boughtProducts.clear();
        notifyDataSetChanged();
    }

    /**
     * Switching on appends a placeholder to itemData without clearing it first; if building it
     * throws, nothing is added and getItemCount may stay zero. Switching off clears itemData only
     * and leaves the other two lists as they are.
     */
    public void setNoData(boolean value)
    {
        noData = value;
        if (value) {
            // placeholder row so that the no-data layout gets shown
            try {
                itemData.add(new SkuDetails(""));
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        else {
            itemData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The guard limits removal from the product and bought lists to positions they hold. For
     * example, deleting the placeholder at position 0 while those lists are empty removes it from
     * itemData only.
     */
    public void deleteItem(int position)
    {
        itemData.remove(position);
        if (position < itemProductData.size()) {
            itemProductData.remove(position);
            boughtProducts.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (!noData) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_no_data, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {

        if (!noData && itemData.size() > 0) {
            final SkuDetails item = itemData.get(pos);
            MapProduct mapProduct = itemProductData.get(pos);
            Boolean isBought = boughtProducts.get(pos);

            // The image address is the backend base plus the product id and ".jpeg". The Pop
            // signature becomes part of Glide's cache key, and the sailboat drawable shows until
            // loading finishes.
            String url = RestClient.backend("https://rest.app.example/images/contours/") + mapProduct.idMapProduct + ".jpeg";
            Glide.with(context).load(url).placeholder(R.drawable.ic_sailboat_round).signature(new Pop.IntegerVersionSignature()).into(holder.mapImageView);

            if (mapProduct.name != null) {
                holder.nameTextView.setText(mapProduct.name);
            } else {
                holder.nameTextView.setText("");
            }

            // area is divided by 10 and shown with one decimal, so 125 gives "12.5" followed by
            // the stats_km string; zero or negative area leaves the text empty.
            if (mapProduct.area > 0) {
                String areaTxt = String.format(Locale.ENGLISH, "%.1f", ((float) mapProduct.area / 10)) + " " + context.getString(R.string.stats_km);
                holder.areaTextView.setText(areaTxt);
            } else {
                holder.areaTextView.setText("");
            }

            if (mapProduct.location != null) {
                holder.locationTextView.setText(mapProduct.location);
            } else {
                holder.locationTextView.setText("");
            }

            // Unbought rows show the store price and an active orange button; bought rows show the
            // bats_bought text with a grey button set unclickable.
            if (!isBought) {

                if (item.getPrice() != null) {
                    holder.priceTextView.setText(item.getPrice());
                } else {
                    holder.priceTextView.setText("");
                }

                holder.buyButton.setBackground(context.getDrawable(R.drawable.style_button_orange_gradient_round));
                holder.buyButton.setClickable(true);
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new ProductBuyEventDeprecated(item));
                    }
                });
            } else {
                holder.priceTextView.setText(context.getString(R.string.bats_bought));

                holder.buyButton.setBackground(context.getDrawable(R.drawable.style_button_grey_round));
                holder.buyButton.setClickable(false);
            }
        }
    }

    /**
     * Only one view type is reported; the layout difference comes from noData at inflation time
     * instead.
     */
    @Override
    public int getItemViewType (int pos)
    {
        return ROW_ITEM;
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
