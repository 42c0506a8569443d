package mobi.vallefen.callbacks;

/**
 * Event, obsługujący pokazywanie paska nawigacyjnego
 **/

public class ToggleBottomBarEvent {
    public boolean show;
    /**
     * True asks for the navigation bar to be shown, false for it to be hidden.
     */
    public ToggleBottomBarEvent(boolean show){
        this.show = show;
    }
}
