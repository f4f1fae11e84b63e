/*
 * Request for user creation, holding identity, password, contact numbers, postal address, loyalty
 * card number and a set of opt-in flags. Each field is public and paired with a final getter and
 * setter that assign or return it directly, with no validation, trimming or copying. Nothing ties
 * fields together, so a caller must fill each one it needs; unset fields stay null.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInCreateUser extends InputMessage implements Serializable {
    /**
     * Serialization compares this ID when reading a stored or sent instance; changing it makes
     * earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 4537085315810788920L;
    public String AddressLine1;
    /**
     * Boolean fields here are boxed, so each can be true, false or null; unboxing a null into a
     * boolean throws NullPointerException.
     */
    public Boolean Authenticate;
    /**
     * Kept as a string, so its format is whatever the caller sends; nothing here parses or checks
     * it.
     */
    public String BirthDate;
    public String Box;
    public String City;
    /**
     * Country is carried both as a code and as a name, with nothing keeping the two consistent.
     */
    public String CountryCode;
    public String CountryName;
    public String Email;
    public String FidelityCardNumber;
    public String FirstName;
    /**
     * Phone numbers and their extensions are separate fields, Tel1 with TelExtension and GSM with
     * GSMExtension; setting one does not touch its partner.
     */
    public String GSM;
    public String GSMExtension;
    public String LastName;
    public Boolean NewsLetterMyDralera;
    public Boolean Newsletter;
    public Boolean Optin;
    public String PostalCode;
    /**
     * Not transient, so the value is written out with the other fields whenever the object is
     * serialized.
     */
    public String Pwd;
    public Boolean SMSAlert;
    public String StreetNumber;
    public String Tel1;
    public String TelExtension;
    /**
     * Boxed Integer, so it may be null; the setter enforces no range.
     */
    public Integer Title;

    /**
     * Email and password setters store the strings unchanged, with no trimming or case change.
     */
    public final void setEmail(String val) {
        this.Email = val;
    }

    public final String getEmail() {
        return this.Email;
    }

    public final void setPwd(String val) {
        this.Pwd = val;
    }

    public final String getPwd() {
        return this.Pwd;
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

    public final void setTitle(Integer val) {
        this.Title = val;
    }

    public final Integer getTitle() {
        return this.Title;
    }

    public final void setBirthDate(String val) {
        this.BirthDate = val;
    }

    public final String getBirthDate() {
        return this.BirthDate;
    }

    public final void setFidelityCardNumber(String val) {
        this.FidelityCardNumber = val;
    }

    public final String getFidelityCardNumber() {
        return this.FidelityCardNumber;
    }

    public final void setSMSAlert(Boolean val) {
        this.SMSAlert = val;
    }

    public final Boolean getSMSAlert() {
        return this.SMSAlert;
    }

    public final void setNewsletter(Boolean val) {
        this.Newsletter = val;
    }

    public final Boolean getNewsletter() {
        return this.Newsletter;
    }

    public final void setOptin(Boolean val) {
        this.Optin = val;
    }

    public final Boolean getOptin() {
        return this.Optin;
    }

    public final void setNewsLetterMyDralera(Boolean val) {
        this.NewsLetterMyDralera = val;
    }

    public final Boolean getNewsLetterMyDralera() {
        return this.NewsLetterMyDralera;
    }

    public final void setTelExtension(String val) {
        this.TelExtension = val;
    }

    public final String getTelExtension() {
        return this.TelExtension;
    }

    public final void setTel1(String val) {
        this.Tel1 = val;
    }

    public final String getTel1() {
        return this.Tel1;
    }

    public final void setGSMExtension(String val) {
        this.GSMExtension = val;
    }

    public final String getGSMExtension() {
        return this.GSMExtension;
    }

    public final void setGSM(String val) {
        this.GSM = val;
    }

    public final String getGSM() {
        return this.GSM;
    }

    public final void setAddressLine1(String val) {
        this.AddressLine1 = val;
    }

    public final String getAddressLine1() {
        return this.AddressLine1;
    }

    public final void setCity(String val) {
        this.City = val;
    }

    public final String getCity() {
        return this.City;
    }

    public final void setStreetNumber(String val) {
        this.StreetNumber = val;
    }

    public final String getStreetNumber() {
        return this.StreetNumber;
    }

    public final void setCountryCode(String val) {
        this.CountryCode = val;
    }

    public final String getCountryCode() {
        return this.CountryCode;
    }

    public final void setCountryName(String val) {
        this.CountryName = val;
    }

    public final String getCountryName() {
        return this.CountryName;
    }

    public final void setBox(String val) {
        this.Box = val;
    }

    public final String getBox() {
        return this.Box;
    }

    public final void setPostalCode(String val) {
        this.PostalCode = val;
    }

    public final String getPostalCode() {
        return this.PostalCode;
    }

    /**
     * Sets the Authenticate flag; null is stored as is and stays distinct from false.
     */
    public final void setAuthenticate(Boolean val) {
        this.Authenticate = val;
    }

    public final Boolean getAuthenticate() {
        return this.Authenticate;
    }
}
