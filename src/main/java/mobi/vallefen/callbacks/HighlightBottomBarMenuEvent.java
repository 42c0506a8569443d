/*
 * Carries a single String id, stored exactly as given.
 */
package mobi.vallefen.callbacks;

public class HighlightBottomBarMenuEvent {

    public String id;

    public HighlightBottomBarMenuEvent(String id) {
        this.id = id;
    }
}
