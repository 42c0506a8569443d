/*
 * Holds one final boolean refresh flag, fixed at construction.
 */
package mobi.vallefen.callbacks;

public class StatsRankingRefreshEvent {

    private final boolean refresh;

    public StatsRankingRefreshEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
