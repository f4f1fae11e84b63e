/*
 * Request for pushing user changes: the same email and control pair as the plain user request,
 * plus a CartePlus string, an SMS alert flag and a store ID.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

/**
 * Not a subclass of the plain user request, so code written for that type cannot take this one.
 */
public class SrvInUserInfosUpdate extends InputMessage implements Serializable {
    private static final long serialVersionUID = -1275277003641746562L;
    public String CartePlus;
    public String Control;
    public String Email;
    /**
     * Boxed, so null is possible and must be checked before unboxing.
     */
    public Boolean SMSAlert;
    public String StoreId;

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

    public final void setCartePlus(String val) {
        this.CartePlus = val;
    }

    public final String getCartePlus() {
        return this.CartePlus;
    }

    public final void setSMSAlert(Boolean val) {
        this.SMSAlert = val;
    }

    public final Boolean getSMSAlert() {
        return this.SMSAlert;
    }

    public final void setStoreId(String val) {
        this.StoreId = val;
    }

    public final String getStoreId() {
        return this.StoreId;
    }
}
