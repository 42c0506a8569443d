/*
 * Maps a question and answer pair from the short JSON keys q and a.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class Faq {
    @SerializedName("q")
    public String question;

    @SerializedName("a")
    public String answer;
}
