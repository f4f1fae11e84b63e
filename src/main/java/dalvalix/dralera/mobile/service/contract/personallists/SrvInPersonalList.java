/*
 * Request carrying a user string and a list of personal list strings; it is also the base of the
 * store-aware request.
 */
package dalvalix.dralera.mobile.service.contract.personallists;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;
import java.util.List;

public class SrvInPersonalList extends InputMessage implements Serializable {
    private static final long serialVersionUID = -2718684720934093557L;
    public List<String> PersonalLists;
    public String User;

    public final void setUser(String val) {
        this.User = val;
    }

    public final String getUser() {
        return this.User;
    }

    /**
     * Keeps the caller's list reference as is, without copying; a null or empty list is stored
     * unchanged.
     */
    public final void setPersonalLists(List<String> val) {
        this.PersonalLists = val;
    }

    public final List<String> getPersonalLists() {
        return this.PersonalLists;
    }
}
