/*
 * Wrapper holding one list of SrvProductProperty entries, so a bare property list can travel as a
 * single serializable object.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvProductPropertyList implements Serializable {

    private static final long serialVersionUID = -6786578259750504570L;
    public List<SrvProductProperty> ProductProperties;

    /**
     * Stores the reference as given.
     */
    public final void setProductProperties(List<SrvProductProperty> val) {
        this.ProductProperties = val;
    }

    public final List<SrvProductProperty> getProductProperties() {
        return this.ProductProperties;
    }
}
