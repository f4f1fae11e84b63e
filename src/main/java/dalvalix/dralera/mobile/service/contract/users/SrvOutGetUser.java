/*
 * Carries one user record, returned both when fetching and when pushing a user; the field is
 * public and mirrored by final accessors.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvUser;

import java.io.Serializable;

public class SrvOutGetUser extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -2778447906048803640L;
    public SrvUser User;

    public final void setUser(SrvUser val) {
        this.User = val;
    }

    public final SrvUser getUser() {
        return this.User;
    }
}
