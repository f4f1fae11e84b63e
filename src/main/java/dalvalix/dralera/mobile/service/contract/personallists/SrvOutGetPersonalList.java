/*
 * Response for the personal list operations, able to carry full lists and light basket entries in
 * two separate fields.
 */
package dalvalix.dralera.mobile.service.contract.personallists;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;

import java.io.Serializable;
import java.util.List;

public class SrvOutGetPersonalList extends OutputMessage implements Serializable {
    private static final long serialVersionUID = 9106017742057513486L;
    /**
     * The two lists are independent: setting one leaves the other untouched, so either may be null
     * when read, and each setter keeps the passed reference uncopied.
     */
    public List<SrvLightBasket> LightLists;
    public List<SrvPersonalList> Lists;

    public final void setLists(List<SrvPersonalList> val) {
        this.Lists = val;
    }

    public final List<SrvPersonalList> getLists() {
        return this.Lists;
    }

    public final void setLightLists(List<SrvLightBasket> val) {
        this.LightLists = val;
    }

    public final List<SrvLightBasket> getLightLists() {
        return this.LightLists;
    }
}
