/*
 * Wraps a Play Billing SkuDetails object, stored unchanged in its skuDetails field.
 */
package mobi.vallefen.callbacks;

import com.android.billingclient.api.SkuDetails;

public class ProductBuyEventDeprecated {

    public SkuDetails skuDetails;

    public ProductBuyEventDeprecated(SkuDetails productDetails) {
        this.skuDetails = productDetails;
    }

}
