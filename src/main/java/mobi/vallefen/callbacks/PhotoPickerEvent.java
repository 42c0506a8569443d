/*
 * Pairs an Android Uri with a String fragment tag, both stored unchanged.
 */
package mobi.vallefen.callbacks;

import android.net.Uri;

public class PhotoPickerEvent {

    public Uri uri;
    public String fragmentTag;

    public PhotoPickerEvent(Uri uri, String fragmentTag) {
        this.uri = uri;
        this.fragmentTag = fragmentTag;
    }
}
