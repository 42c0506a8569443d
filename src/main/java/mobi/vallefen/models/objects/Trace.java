/*
 * Plain holder for a recorded trace with its timing, its boat and summary values such as speeds,
 * distance and pause time. It carries no Gson annotations.
 */
package mobi.vallefen.models.objects;

import java.util.ArrayList;
import java.util.Date;

public class Trace {
    public Integer id;
    public Date start;
    public Date end;
    public String niceDate;
    public String traceName;
    public String traceDesc;
    public Integer seconds;
    public Integer idRace;

    public Integer boatType;
    public String boatName;
    public Integer idUserBoat;

    public boolean parentTrace;
    public Integer idParentUserTrace = null;

    /**
     * The constructor creates this list empty, so it is never null on a new Trace.
     */
    public ArrayList<TraceDataLine> lines;

    public Double maxSpeed;
    public Double avgSpeed;
    public Double distance;
    public String waterObjects;
    public Integer pausesSeconds;

    public Trace() {
        this.lines = new ArrayList<>();
    }
}
