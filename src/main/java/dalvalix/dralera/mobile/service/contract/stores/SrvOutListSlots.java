/*
 * Answers the available slots lookup with a list of slots.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvSlot;

import java.io.Serializable;
import java.util.List;

public class SrvOutListSlots extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -2718684720934093557L;
    public List<SrvSlot> Slots;

    /**
     * The list reference is kept as passed; the setter neither copies nor validates it, and null
     * is allowed.
     */
    public final void setSlots(List<SrvSlot> val) {
        this.Slots = val;
    }

    public final List<SrvSlot> getSlots() {
        return this.Slots;
    }
}
