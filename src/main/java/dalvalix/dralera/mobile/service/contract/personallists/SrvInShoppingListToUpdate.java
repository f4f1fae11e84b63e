/*
 * Request for the second push operation: it holds a user, a UID, a name and a store ID as strings,
 * plus a SrvPersonalList object.
 */
package dalvalix.dralera.mobile.service.contract.personallists;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;

import java.io.Serializable;

public class SrvInShoppingListToUpdate extends InputMessage implements Serializable {
    private static final long serialVersionUID = 3915369819452037062L;
    public String Name;
    public String StoreId;
    /**
     * Held by reference; the setter does not copy it, so changes made to the passed list object
     * stay visible through this request.
     */
    public SrvPersonalList ToUpdate;
    public String UID;
    public String User;

    public final void setUser(String val) {
        this.User = val;
    }

    public final String getUser() {
        return this.User;
    }

    public final void setUID(String val) {
        this.UID = val;
    }

    public final String getUID() {
        return this.UID;
    }

    public final void setName(String val) {
        this.Name = val;
    }

    public final String getName() {
        return this.Name;
    }

    public final void setToUpdate(SrvPersonalList val) {
        this.ToUpdate = val;
    }

    public final SrvPersonalList getToUpdate() {
        return this.ToUpdate;
    }

    /**
     * Spelled StoreId here, while the full list request uses StoreID, so the two request types
     * expose differently named accessors.
     */
    public final void setStoreId(String val) {
        this.StoreId = val;
    }

    public final String getStoreId() {
        return this.StoreId;
    }
}
