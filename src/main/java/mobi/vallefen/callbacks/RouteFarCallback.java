/*
 * Carries one int action code, stored without any range check.
 */
package mobi.vallefen.callbacks;

public class RouteFarCallback {

    public int action;

    public RouteFarCallback(int action) {
        this.action = action;
    }
}
