package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

/**
 * Product record extending SrvLightProduct with a short description, a bio flag and grouped
 * properties, each group a SrvProductPropertiesGroup.
 */
public class SrvProduct extends SrvLightProduct implements Serializable {

    private static final long serialVersionUID = -2778447906048803640L;
    public String              ShortDescription;
    /**
     * A Boolean wrapper, so it may be null as well as true or false; unboxing a null value into
     * boolean throws NullPointerException.
     */
    public Boolean             IsBio;
    public List<SrvProductPropertiesGroup> Props;

    public final void setShortDescription(String val) {
        this.ShortDescription = val;
    }

    public final String getShortDescription() {
        return this.ShortDescription;
    }

    public final void setIsBio(Boolean val) {
        this.IsBio = val;
    }

    public final Boolean getIsBio() {
        return this.IsBio;
    }

    public final void setProps(List<SrvProductPropertiesGroup> val) {
        this.Props = val;
    }

    public final List<SrvProductPropertiesGroup> getProps() {
        return this.Props;
    }

}
