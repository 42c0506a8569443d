/*
 * Pairs an int mode with a confirmed flag; START (1) and CONTINUE (0) name the two mode values,
 * though the constructor accepts any int unchecked.
 */
package mobi.vallefen.callbacks;

public class AppCrashCallback {

    public static int START    = 1;
    public static int CONTINUE = 0;

    public int mode;
    public boolean confirmed;

    public AppCrashCallback(int mode, boolean confirmed) {
        this.mode = mode;
        this.confirmed = confirmed;
    }

}
