/*
 * Holds a danger area's id and type from JSON, or copies them plus the raw area bytes from a
 * stored RMDangerArea.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Geometry;

import mobi.vallefen.models.realmObjects.RMDangerArea;

public class DangerArea {
    @SerializedName("id")
    public Integer id;

    @SerializedName("type")
    public Integer type;

    public Geometry area;

    public byte[] areaData;

    public DangerArea() {
    }

    public DangerArea(RMDangerArea rmDangerArea) {
        id = rmDangerArea.realmGet$id();
        type = rmDangerArea.realmGet$type();
        // Only the bytes are copied; area stays null here because nothing parses them.
        areaData = rmDangerArea.realmGet$area();
    }
}
