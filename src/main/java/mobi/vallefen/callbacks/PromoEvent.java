/*
 * Carries a Promo with its int index and a String action, all stored unchanged.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Promo;

public class PromoEvent {

    public int index;
    public Promo promo;
    public String action;

    public PromoEvent(int index, Promo promo, String action) {
        this.index = index;
        this.promo = promo;
        this.action = action;
    }
}
