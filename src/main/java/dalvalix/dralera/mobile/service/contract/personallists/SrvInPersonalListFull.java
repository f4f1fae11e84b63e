/*
 * Extends the personal list request with a store ID string, inheriting the user and list fields
 * and their accessors.
 */
package dalvalix.dralera.mobile.service.contract.personallists;

import java.io.Serializable;

public class SrvInPersonalListFull extends SrvInPersonalList implements Serializable {
    private static final long serialVersionUID = -2718684720934093557L;
    public String StoreID;

    public final void setStoreID(String val) {
        this.StoreID = val;
    }

    public final String getStoreID() {
        return this.StoreID;
    }
}
