/*
 * Carries one action code; the constants name 0, 1 and 2, but any int is accepted.
 */
package mobi.vallefen.callbacks;

public class MyPortCallback {

    public static final int TRACE_TO_ACTION = 0;
    public static final int EDIT_ACTION = 1;
    public static final int DELETE_ACTION = 2;

    public int action;

    public MyPortCallback(int action) {
        this.action = action;
    }
}
