/*
 * Holds a water body with its ids, name and an area value, and optionally its outline as WKB bytes
 * and as a parsed JTS geometry. It is either built empty for Gson or copied from a stored
 * RMWaterObject record.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import mobi.vallefen.models.realmObjects.RMWaterObject;

public class WaterObject {
    @SerializedName("id")
    public Integer id;
    @SerializedName("idOSM")
    public Integer idOSM;
    @SerializedName("name")
    public String name;
    @SerializedName("areaVal")
    public Double areaVal;

    /**
     * Neither field is transient or annotated, so Gson maps them under their field names.
     */
    public byte[] areaData;
    public Geometry area;

    public WaterObject(){

    }

    /**
     * The stored WKB bytes are kept and parsed only when isFull is true. Otherwise, or when the
     * record has no bytes, both areaData and area stay null. If parsing fails, area is null while
     * areaData still holds the bytes.
     */
    public WaterObject(RMWaterObject rmWaterObject, boolean isFull){
        id = rmWaterObject.realmGet$id();
        idOSM = rmWaterObject.realmGet$idOSM();
        name = rmWaterObject.realmGet$name();
        areaVal = rmWaterObject.realmGet$areaVal();

        if(isFull){
            if(rmWaterObject.realmGet$area() != null){
                areaData = rmWaterObject.realmGet$area();
                try {
                    area = new WKBReader().read(rmWaterObject.realmGet$area());
                } catch (ParseException e) {
                    e.printStackTrace();
                    area = null;
                }
            }else {
                area = null;
                areaData = null;
            }
        }else{
            area = null;
            areaData = null;
        }
    }
}
