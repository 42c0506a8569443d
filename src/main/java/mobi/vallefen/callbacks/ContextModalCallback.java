/*
 * Pairs an object name with a context name; both Strings are stored unchanged and may be null.
 */
package mobi.vallefen.callbacks;

public class ContextModalCallback {

    public String objectName;
    public String contextName;

    public ContextModalCallback(String objectName, String contextName) {
        this.objectName = objectName;
        this.contextName = contextName;
    }
}
