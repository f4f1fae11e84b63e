/*
 * Wrapper holding the list of SrvSortingGroup options so the whole set can be passed as one
 * serializable object.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvSortingGroups implements Serializable {

    private static final long serialVersionUID = -5342887967953107207L;
    public List<SrvSortingGroup> SortingGroups;

    /**
     * Keeps the caller's list reference.
     */
    public final void setSortingGroups(List<SrvSortingGroup> val) {
        this.SortingGroups = val;
    }

    public final List<SrvSortingGroup> getSortingGroups() {
        return this.SortingGroups;
    }

}
