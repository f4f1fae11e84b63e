/*
 * Carries a list of full stores; both the plain and the paginated store listing operations return
 * this type.
 */
package dalvalix.dralera.mobile.service.contract.stores;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.io.Serializable;
import java.util.List;

public class SrvOutGetListStore extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -1275277003641746562L;
    public List<SrvStore> Stores;

    /**
     * The list reference is stored as given, not copied, and null is accepted.
     */
    public final void setStores(List<SrvStore> val) {
        this.Stores = val;
    }

    public final List<SrvStore> getStores() {
        return this.Stores;
    }
}
