/*
 * Carries no data; only its type distinguishes this object.
 */
package mobi.vallefen.callbacks;

public class UpdateLangCallback {

    public UpdateLangCallback () {
        super();
    }

}
