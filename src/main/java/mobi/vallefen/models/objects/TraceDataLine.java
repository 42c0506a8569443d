/*
 * Pairs a JTS line with an integer type, storing both exactly as given, null included.
 */
package mobi.vallefen.models.objects;

import com.vividsolutions.jts.geom.LineString;

public class TraceDataLine {
    public LineString line;
    public Integer type;

    public TraceDataLine(LineString line, Integer type){
        this.line = line;
        this.type = type;
    }
}
