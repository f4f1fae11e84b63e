/*
 * Carries only a store ID string in a serializable output message; the field is public and also
 * reachable through final accessors.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutGetStoreID extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -7969376204119363199L;
    public String StoreID;

    public final void setStoreID(String val) {
        this.StoreID = val;
    }

    public final String getStoreID() {
        return this.StoreID;
    }
}
