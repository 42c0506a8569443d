/*
 * Carries a CrewUser together with a boolean set flag.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.CrewUser;

public class CrewSearchEvent {

    public CrewUser crewUser;
    public boolean set;

    /**
     * This form leaves set at its Java default of false.
     */
    public CrewSearchEvent(CrewUser crewUser) {
        this.crewUser = crewUser;
    }

    public CrewSearchEvent(CrewUser crewUser, boolean set) {
        this.crewUser = crewUser;
        this.set = set;
    }
}
