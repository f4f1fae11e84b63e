/*
 * Labelled sort option made of an ordered list of SrvSortingFeature keys, with flags for reversal
 * and for being the default; SrvSortingGroups collects these.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvSortingGroup implements Serializable {

    private static final long          serialVersionUID = -152522619835969215L;
    public String                      Label;
    /**
     * IsReversed sits beside each feature's own IsAscending; nothing here combines the two into
     * one direction.
     */
    public Boolean                     IsReversed;
    /**
     * Nothing here stops several groups in one list from having IsDefault set to true.
     */
    public Boolean                     IsDefault;
    public List<SrvSortingFeature> SortingFeatures;

    public final void setLabel(String val) {
        this.Label = val;
    }

    public final String getLabel() {
        return this.Label;
    }

    public final void setIsReversed(Boolean val) {
        this.IsReversed = val;
    }

    public final Boolean getIsReversed() {
        return this.IsReversed;
    }

    public final void setIsDefault(Boolean val) {
        this.IsDefault = val;
    }

    public final Boolean getIsDefault() {
        return this.IsDefault;
    }

    public final void setSortingFeatures(List<SrvSortingFeature> val) {
        this.SortingFeatures = val;
    }

    public final List<SrvSortingFeature> getSortingFeatures() {
        return this.SortingFeatures;
    }

}
