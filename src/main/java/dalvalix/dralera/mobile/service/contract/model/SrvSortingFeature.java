/*
 * One sort key: a feature definition code string plus a Boolean direction, listed inside
 * SrvSortingGroup.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvSortingFeature implements Serializable {

    private static final long serialVersionUID = 1351211236802699767L;
    /**
     * Boolean wrapper, so a direction may be left null; readers must decide what null means before
     * unboxing.
     */
    public Boolean             IsAscending;
    public String              FeatureDefinitionCode;

    public final void setIsAscending(Boolean val) {
        this.IsAscending = val;
    }

    public final Boolean getIsAscending() {
        return this.IsAscending;
    }

    public final void setFeatureDefinitionCode(String val) {
        this.FeatureDefinitionCode = val;
    }

    public final String getFeatureDefinitionCode() {
        return this.FeatureDefinitionCode;
    }
}
