/*
 * Shows billing products for purchase in a RecyclerView, one row per product. addItem appends to
 * three parallel lists, and onBindViewHolder reads all three at the same position: the billing
 * ProductDetails, the MapProduct for the same map, and whether it has been bought. The first row
 * uses a layout that also shows pro status from the Sailing singleton. Taps only post
 * ProductBuyEvent or SystemMessage on the default EventBus.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ProductBuyEvent;
import mobi.vallefen.callbacks.SystemMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MapProduct;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

    //globals
    private static final int ROW_ITEM = 0;
    private static final int PRO_ITEM = 1;
    private Context context;
    /**
     * While true, onCreateViewHolder inflates the no-data layout, ViewHolder looks up no views and
     * binding does nothing.
     */
    private boolean noData = false;

    /**
     * Index i of itemData, itemProductData and boughtProducts describes the same product.
     */
    private ArrayList<Object> itemData = new ArrayList<>();
    private ArrayList<MapProduct> itemProductData = new ArrayList<>();
    private ArrayList<Boolean> boughtProducts = new ArrayList<>();


    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mapImageView, infoBackgroundImageView, infoImageView, boughtImageView;
        TextView nameTextView, areaTextView, locationTextView, priceTextView, boughtTextView;
        Button buyButton;

        TextView proInfoTextView;
        ConstraintLayout proInfoConstraintLayout, noproInfoConstraintLayout;

        ViewHolder(View itemView, int type) {
            super(itemView);

            // Views are looked up only for product layouts; the pro-info layout holds every
            // regular product view plus the pro block.
            if (!noData) {
                if (type == PRO_ITEM) {
                    proInfoTextView = itemView.findViewById(R.id.proInfoTextView);
                    proInfoConstraintLayout = itemView.findViewById(R.id.proInfoConstraintLayout);
                    noproInfoConstraintLayout = itemView.findViewById(R.id.noproInfoConstraintLayout);
                }

                mapImageView = itemView.findViewById(R.id.mapImageView);
                nameTextView = itemView.findViewById(R.id.nameTextView);
                areaTextView = itemView.findViewById(R.id.areaTextView);
                locationTextView = itemView.findViewById(R.id.locationTextView);
                buyButton = itemView.findViewById(R.id.buyButton);
                priceTextView = itemView.findViewById(R.id.priceTextView);
                boughtImageView = itemView.findViewById(R.id.boughtImageView);
                boughtTextView = itemView.findViewById(R.id.boughtTextView);
                infoBackgroundImageView = itemView.findViewById(R.id.infoBackgroundImageView);
                infoImageView = itemView.findViewById(R.id.infoImageView);
            }
        }
    }


    public ProductsAdapter(Context context) {
        this.context = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        View itemView;

        // In no-data mode the no-data layout is used whatever viewType says.
        if (!noData) {
            if (viewType == PRO_ITEM)
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_pro_info, parent, false);
            else
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_no_data, parent, false);
        }

        viewHolder = new ViewHolder(itemView, viewType);
        return viewHolder;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position 0 is always PRO_ITEM, so the first product added is drawn in the pro-info
        // layout, under the pro block.
        int viewType = getItemViewType(position);

        if (!noData && itemData.size() > 0) {
            if (viewType == PRO_ITEM) {
                // Pro users see bats_pro_text followed by proExpire in
                // Names.DOT_SIMPLE_DATE_FORMAT; others see the alternative block instead.
                if (Sailing.getInstance().isPro) {
                    holder.proInfoConstraintLayout.setVisibility(View.VISIBLE);
                    holder.noproInfoConstraintLayout.setVisibility(View.GONE);

                    //date info
                    String str = context.getString(R.string.bats_pro_text) + " " + Names.DOT_SIMPLE_DATE_FORMAT.format(Sailing.getInstance().proExpire);
                    holder.proInfoTextView.setText(str);
                } else {
                    holder.proInfoConstraintLayout.setVisibility(View.GONE);
                    holder.noproInfoConstraintLayout.setVisibility(View.VISIBLE);
                }

            }
            ProductDetails productDetails = (ProductDetails) itemData.get(position);
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

            final MapProduct mapProduct = itemProductData.get(position);
            Boolean boolProduct = boughtProducts.get(position);

            // The thumbnail URL is the RestClient.backend result plus the product's idMapProduct
            // and ".jpeg". Glide shows the placeholder while loading and adds the
            // Pop.IntegerVersionSignature to its cache key.
            String url = RestClient.backend("https://rest.charts.example/images/contours/") + mapProduct.idMapProduct + ".jpeg";

            Glide.with(context).load(url).
                    placeholder(R.drawable.ic_sailboat_round).
                    signature(new Pop.IntegerVersionSignature()).
                    into(holder.mapImageView);

            //texts NAME
            if (mapProduct.name != null) {
                holder.nameTextView.setText(mapProduct.name);
            } else {
                holder.nameTextView.setText("");
            }

            //map area
            if (mapProduct.area > 0) {
                // The area is divided by ten and shown with one decimal: 125 gives "12.5" followed
                // by stats_km. Zero or less leaves the text empty.
                float f = mapProduct.area / 10f;
                String str = String.format(Locale.ENGLISH, "%.1f", f) + " " + context.getString(R.string.stats_km);
                holder.areaTextView.setText(str);
            } else {
                holder.areaTextView.setText("");
            }

            //map LOCATION
            if (mapProduct.location != null) {
                holder.locationTextView.setText(mapProduct.location);
            } else {
                holder.locationTextView.setText("");
            }

            //HINT with included names
            if (mapProduct.woNames.size() > 1) {
                // The info icon shows only for more than one woName. A tap builds bats_maps_info
                // followed by one "\n- name" line per name and posts it as a SystemMessage with 4.
                holder.infoImageView.setVisibility(View.VISIBLE);
                holder.infoBackgroundImageView.setVisibility(View.VISIBLE);

                holder.infoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StringBuilder str = new StringBuilder(context.getString(R.string.bats_maps_info));

                        for (String tmp : mapProduct.woNames) {
                            str.append("\n- ").append(tmp);
                        }

                        //send event
                        EventBus.getDefault().post(new SystemMessage(str.toString(), 4));
                    }
                });
            } else {
                holder.infoImageView.setVisibility(View.GONE);
                holder.infoBackgroundImageView.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled holder from showing the names of the
                // product it showed before.
                holder.infoImageView.setOnClickListener(null);
            }


            //TEXTS PRICE
            if (!boolProduct) {

                // For a product not yet bought, the price is the formatted price of its one-time
                // purchase offer, and the buy button posts a ProductBuyEvent for this row's
                // ProductDetails.
                if (offerDetails.getFormattedPrice() != null) {
                    holder.priceTextView.setText(offerDetails.getFormattedPrice());
                } else {
                    holder.priceTextView.setText("");
                }

                holder.boughtImageView.setVisibility(View.GONE);
                holder.boughtTextView.setVisibility(View.GONE);
                holder.priceTextView.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //send event -> start buy process
                        EventBus.getDefault().post(new ProductBuyEvent(productDetails));
                    }
                });
            } else {
                // For a bought product, the price and buy button are hidden, the bought marker is
                // shown, and the button's listener is removed.
                holder.boughtImageView.setVisibility(View.VISIBLE);
                holder.boughtTextView.setVisibility(View.VISIBLE);
                holder.priceTextView.setVisibility(View.GONE);
                holder.buyButton.setVisibility(View.GONE);
                holder.buyButton.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        int rowType;
        // The type depends only on the position, even in no-data mode, where onCreateViewHolder
        // ignores it.
        if (position == 0)
            rowType = PRO_ITEM;
        else rowType = ROW_ITEM;

        return rowType;
    }

    public void addItem(ProductDetails object, MapProduct mapProduct, boolean val) {
        //add to list
        itemData.add(object);
        itemProductData.add(mapProduct);
        boughtProducts.add(val);
        notifyDataSetChanged();
    }

    public void clearData() {
        // Empties all three lists and leaves no-data mode.
        noData = false;
        itemData.clear();
        itemProductData.clear();
        boughtProducts.clear();

        notifyDataSetChanged();
    }

    public void setNoData(boolean val) {
        // true adds a placeholder Object to itemData only, giving one row, which the no-data
        // layout shows and binding skips. false clears itemData but not the other two lists.
        noData = val;
        if (val)
            itemData.add(new Object());
        else
            itemData.clear();
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        itemData.remove(position);
        notifyDataSetChanged();
    }
}
