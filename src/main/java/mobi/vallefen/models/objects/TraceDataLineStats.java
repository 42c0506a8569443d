/*
 * Holds totals for one segment of a trace.
 */
package mobi.vallefen.models.objects;

import java.util.Date;

public class TraceDataLineStats {
    public Date start;
    public Date end;
    public Integer type;

    public Double maxSpeed;
    public Double distance;
    public Integer seconds;

    /**
     * The numeric totals start at zero rather than null, so callers can add to them directly,
     * while start and end stay null.
     */
    public TraceDataLineStats(){
        this.type = 0;
        this.maxSpeed = 0.0;
        this.distance = 0.0;
        this.seconds = 0;
    }
}
