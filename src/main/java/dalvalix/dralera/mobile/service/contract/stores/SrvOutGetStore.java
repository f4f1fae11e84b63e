/*
 * Carries one store as the response to the single-store lookup, held in a public field with final
 * accessors.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.io.Serializable;

public class SrvOutGetStore extends OutputMessage implements Serializable {
    private static final long serialVersionUID = 9106017742057513486L;
    public SrvStore Store;

    /**
     * Stores the reference unchanged; null is accepted.
     */
    public final void setStore(SrvStore val) {
        this.Store = val;
    }

    public final SrvStore getStore() {
        return this.Store;
    }
}
