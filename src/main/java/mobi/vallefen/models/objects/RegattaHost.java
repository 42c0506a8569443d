/*
 * Carries the host of a regatta under the hostName, hostDesc and hostPhone style wire names, and
 * Regatta.setHost builds it with Gson from a JSON object.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class RegattaHost {

    @SerializedName("idHost")
    public Integer id;
    @SerializedName("hostName")
    public String name;
    @SerializedName("hostDesc")
    public String description;
    @SerializedName("hostPhone")
    public String phone;

    public RegattaHost(){
    }
}
