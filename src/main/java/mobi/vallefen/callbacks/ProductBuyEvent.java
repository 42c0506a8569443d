/*
 * Wraps a Play Billing ProductDetails object, stored in the field named skuDetails.
 */
package mobi.vallefen.callbacks;

import com.android.billingclient.api.ProductDetails;

public class ProductBuyEvent {

    public ProductDetails skuDetails;

    public ProductBuyEvent(ProductDetails productDetails) {
        this.skuDetails = productDetails;
    }

}
