/*
 * Named group of SrvProductProperty entries, used as the element type of SrvProduct.Props to
 * bundle related properties under one name.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvProductPropertiesGroup implements Serializable {

    private static final long serialVersionUID = 6601621244994481537L;
    public String              Name;
    public List<SrvProductProperty> Properties;

    public final void setName(String val) {
        this.Name = val;
    }

    public final String getName() {
        return this.Name;
    }

    /**
     * Keeps the given list reference; no copy is made.
     */
    public final void setProperties(List<SrvProductProperty> val) {
        this.Properties = val;
    }

    public final List<SrvProductProperty> getProperties() {
        return this.Properties;
    }
}
