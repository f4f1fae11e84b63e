/*
 * User record extending SrvObject with an email, first and last names, a CartePlus string, an SMS
 * alert flag and the ID of the user's current store.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvUser extends SrvObject implements Serializable {

    private static final long serialVersionUID = -2718684720934093557L;
    /**
     * Stored as given; no format check is applied to the email address.
     */
    public String              Email;
    public String              FirstName;
    public String              LastName;

    public String              CartePlus;
    /**
     * Boolean wrapper: null is possible besides true and false, so test it before unboxing.
     */
    public Boolean             SMSAlert;
    /**
     * Held as a string, like SrvOrder.StoreID; nothing here checks that it names a known store.
     */
    public String              CurrentStoreID;

    public final void setEmail(String val) {
        this.Email = val;
    }

    public final String getEmail() {
        return this.Email;
    }

    public final void setFirstName(String val) {
        this.FirstName = val;
    }

    public final String getFirstName() {
        return this.FirstName;
    }

    public final void setLastName(String val) {
        this.LastName = val;
    }

    public final String getLastName() {
        return this.LastName;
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

    public final void setCurrentStoreID(String val) {
        this.CurrentStoreID = val;
    }

    public final String getCurrentStoreID() {
        return this.CurrentStoreID;
    }

}
