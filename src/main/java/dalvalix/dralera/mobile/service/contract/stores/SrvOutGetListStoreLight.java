/*
 * Carries a list of SrvLightStore records, as opposed to the full SrvStore list in the plain
 * listing response.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightStore;

import java.io.Serializable;
import java.util.List;

public class SrvOutGetListStoreLight extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -8028364282168764952L;
    public List<SrvLightStore> Stores;

    /**
     * Stores the caller's list reference directly, without copying; null is kept as is.
     */
    public final void setStores(List<SrvLightStore> val) {
        this.Stores = val;
    }

    public final List<SrvLightStore> getStores() {
        return this.Stores;
    }
}
