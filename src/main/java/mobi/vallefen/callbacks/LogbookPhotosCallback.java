/*
 * Wraps a list of Photos for a receiver.
 */
package mobi.vallefen.callbacks;

import java.util.ArrayList;

import mobi.vallefen.models.objects.Photos;

public class LogbookPhotosCallback {

    /**
     * The only constructor always replaces this empty list with its argument, which may be null.
     */
    public ArrayList<Photos> photos = new ArrayList<>();

    public LogbookPhotosCallback(ArrayList<Photos> photos) {
        this.photos = photos;
    }
}
