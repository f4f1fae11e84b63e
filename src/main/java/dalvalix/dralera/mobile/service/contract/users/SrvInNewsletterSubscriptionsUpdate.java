/*
 * Request that pairs an email with two newsletter subscription flags.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInNewsletterSubscriptionsUpdate extends InputMessage implements Serializable {
    private static final long serialVersionUID = 3664516302158641576L;
    public String Email;
    /**
     * Both flags are boxed Booleans, so null is a third state beside true and false; reading one
     * into a boolean while it is null throws NullPointerException.
     */
    public Boolean NewsletterDralera;
    public Boolean NewsletterPartners;

    public final void setEmail(String val) {
        this.Email = val;
    }

    public final String getEmail() {
        return this.Email;
    }

    public final void setNewsletterDralera(Boolean val) {
        this.NewsletterDralera = val;
    }

    public final Boolean getNewsletterDralera() {
        return this.NewsletterDralera;
    }

    public final void setNewsletterPartners(Boolean val) {
        this.NewsletterPartners = val;
    }

    public final Boolean getNewsletterPartners() {
        return this.NewsletterPartners;
    }
}
