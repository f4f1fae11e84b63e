/*
 * Carries the session ID string returned by authentication and user creation, held in a public
 * field with final accessors.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutAuthenticate extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -2718684720934093557L;
    public String AuthSessionID;

    /**
     * Null is stored as given.
     */
    public final void setAuthSessionID(String val) {
        this.AuthSessionID = val;
    }

    public final String getAuthSessionID() {
        return this.AuthSessionID;
    }
}
