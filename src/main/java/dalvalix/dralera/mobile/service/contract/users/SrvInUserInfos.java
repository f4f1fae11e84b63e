/*
 * Request carrying an email and a control string; the user service takes it for authentication,
 * fetching a user and password recovery.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInUserInfos extends InputMessage implements Serializable {
    private static final long serialVersionUID = -2778447906048803640L;
    public String Control;
    public String Email;

    /**
     * Null and empty strings are both accepted as is.
     */
    public final void setEmail(String strVal) {
        this.Email = strVal;
    }

    public final String getEmail() {
        return this.Email;
    }

    public final void setControl(String val) {
        this.Control = val;
    }

    public final String getControl() {
        return this.Control;
    }
}
