package mobi.vallefen.callbacks;

/**
 * Event, który informuje o akceptacji regulaminów
 **/

public class TermsEvent {

    /**
     * Carries no data; receiving it is the signal that the terms were accepted.
     */
    public TermsEvent () {
        super();
    }
}
