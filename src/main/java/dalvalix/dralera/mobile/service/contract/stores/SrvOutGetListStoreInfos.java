/*
 * Carries store summary data: a last-modified value kept as a string and a store count.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutGetListStoreInfos extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -7909331544028007996L;
    public String LastModified;
    /**
     * Boxed, so it can be null; unboxing a null count into an int throws NullPointerException.
     */
    public Integer NbStores;

    public final void setLastModified(String val) {
        this.LastModified = val;
    }

    public final String getLastModified() {
        return this.LastModified;
    }

    public final void setNbStores(Integer val) {
        this.NbStores = val;
    }

    public final Integer getNbStores() {
        return this.NbStores;
    }
}
