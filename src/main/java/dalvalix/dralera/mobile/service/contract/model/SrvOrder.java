/*
 * Order record that adds a list of line items, a SrvSlot and a store ID string to the fields
 * inherited from SrvLightOrder.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvOrder extends SrvLightOrder implements Serializable {

    private static final long serialVersionUID = 9106017742057513486L;
    public List<SrvLineItem>   Items;
    public SrvSlot             Slot;
    public String              StoreID;

    public final void setSlot(SrvSlot val) {
        this.Slot = val;
    }

    public final SrvSlot getSlot() {
        return this.Slot;
    }

    public final void setStoreID(String val) {
        this.StoreID = val;
    }

    public final String getStoreID() {
        return this.StoreID;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getItems.
     */
    public final void setItems(List<SrvLineItem> val) {
        this.Items = val;
    }

    public final List<SrvLineItem> getItems() {
        return this.Items;
    }

}
