/*
 * Wrapper holding a list of promotions whose element type comes from the contractv3.model package,
 * not this one.
 */
package dalvalix.dralera.mobile.service.contract.model;

import dalvalix.dralera.mobile.service.contractv3.model.SrvPromotion;

import java.io.Serializable;
import java.util.List;

public class SrvPromotionList implements Serializable {

    private static final long        serialVersionUID   = -92477959761259900L;
    /**
     * Null until set; there is no default empty list.
     */
    public List<SrvPromotion> Promotions;

    public final void setPromotions(List<SrvPromotion> val) {
        this.Promotions = val;
    }

    public final List<SrvPromotion> getPromotions() {
        return this.Promotions;
    }
}
