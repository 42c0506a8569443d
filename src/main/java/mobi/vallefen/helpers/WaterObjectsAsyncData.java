/*
 * Carries water objects, danger areas, signs and area signs together as one result; the
 * constructor gives each public list an empty instance, so a consumer can iterate over it or add
 * to it without a null check.
 */
package mobi.vallefen.helpers;

import java.util.ArrayList;

import mobi.vallefen.models.objects.AreaSign;
import mobi.vallefen.models.objects.DangerArea;
import mobi.vallefen.models.objects.Sign;
import mobi.vallefen.models.objects.WaterObject;

public class WaterObjectsAsyncData {
    public ArrayList<WaterObject> waterObjects;
    public ArrayList<DangerArea> dangerAreas;
    public ArrayList<Sign> signs;
    public ArrayList<AreaSign> signsAreas;

    public WaterObjectsAsyncData() {
        this.waterObjects = new ArrayList<>();
        this.dangerAreas = new ArrayList<>();
        this.signs = new ArrayList<>();
        this.signsAreas = new ArrayList<>();
    }
}
