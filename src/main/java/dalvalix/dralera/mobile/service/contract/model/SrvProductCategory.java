/*
 * Category record on top of SrvObject with a name, an image URL string, its parent categories as
 * strings, and two counts.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvProductCategory extends SrvObject implements Serializable {

    private static final long serialVersionUID = 2412198912750012176L;
    public String              Name;
    public String              PictoUrl;
    /**
     * Parents are kept as plain strings rather than category objects, so they cannot be navigated
     * from this record alone.
     */
    public List<String>        ParentCategories;
    /**
     * Both counts are Integer wrappers and may be null; code that sums or compares them must check
     * for null before unboxing.
     */
    public Integer             NbSubCats;
    public Integer             NbPrds;

    public final void setName(String val) {
        this.Name = val;
    }

    public final String getName() {
        return this.Name;
    }

    public final void setPictoUrl(String val) {
        this.PictoUrl = val;
    }

    public final String getPictoUrl() {
        return this.PictoUrl;
    }

    public final void setParentCategories(List<String> val) {
        this.ParentCategories = val;
    }

    public final List<String> getParentCategories() {
        return this.ParentCategories;
    }

    public final void setNbSubCats(Integer val) {
        this.NbSubCats = val;
    }

    public final Integer getNbSubCats() {
        return this.NbSubCats;
    }

    public final void setNbPrds(Integer val) {
        this.NbPrds = val;
    }

    public final Integer getNbPrds() {
        return this.NbPrds;
    }
}
