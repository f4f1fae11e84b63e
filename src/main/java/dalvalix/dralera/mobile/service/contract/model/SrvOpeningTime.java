/*
 * Serializable pair of Begin and End strings with plain accessors; both are stored as given, with
 * no parsing and no check that Begin comes before End.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvOpeningTime implements Serializable {

    private static final long serialVersionUID = -2718684720934093557L;
    public String              Begin;
    public String              End;

    public final void setBegin(String val) {
        this.Begin = val;
    }

    public final String getBegin() {
        return this.Begin;
    }

    public final void setEnd(String val) {
        this.End = val;
    }

    public final String getEnd() {
        return this.End;
    }
}
