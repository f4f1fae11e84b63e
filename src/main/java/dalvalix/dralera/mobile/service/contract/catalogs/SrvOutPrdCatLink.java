/*
 * Pairs one product id with a list of category ids called its path; SrvOutListCategoryIds holds a
 * list of these links.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import java.io.Serializable;
import java.util.List;

public class SrvOutPrdCatLink implements Serializable
{
    private static final long serialVersionUID = 9106017742057513486L;

    /**
     * The empty constructor lets callers build a link and fill it through the setters; both fields
     * start null.
     */
    public SrvOutPrdCatLink()
    {
    }

    public final void setProductID(String val)
    {
        ProductID = val;
    }

    public final String getProductID()
    {
        return ProductID;
    }

    public final void setCategoriesIDPath(List<String> val)
    {
        CategoriesIDPath = val;
    }

    public final List<String> getCategoriesIDPath()
    {
        return CategoriesIDPath;
    }

    public String ProductID;
    public List<String> CategoriesIDPath;
}
