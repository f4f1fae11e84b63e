/*
 * Time-slot record on top of SrvObject, referenced by SrvOrder.Slot, with day text, a numeric day
 * of week, begin and end strings and a service price.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvSlot extends SrvObject implements Serializable {

    private static final long serialVersionUID = 3915369819452037062L;
    public String              Day;
    /**
     * Day and DayOfWeek are set independently; nothing here keeps them consistent with each other.
     */
    public Integer             DayOfWeek;
    public String              Begin;
    public String              End;
    /**
     * The price is held as text rather than a number, so any arithmetic on it needs parsing first.
     */
    public String              ServicePrice;

    public final void setDay(String val) {
        this.Day = val;
    }

    public final String getDay() {
        return this.Day;
    }

    public final void setDayOfWeek(Integer val) {
        this.DayOfWeek = val;
    }

    public final Integer getDayOfWeek() {
        return this.DayOfWeek;
    }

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

    public final void setServicePrice(String val) {
        this.ServicePrice = val;
    }

    public final String getServicePrice() {
        return this.ServicePrice;
    }
}
