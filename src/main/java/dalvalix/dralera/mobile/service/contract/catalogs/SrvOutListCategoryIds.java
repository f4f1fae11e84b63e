/*
 * Answer to GetCategoriesForProducts: a list of SrvOutPrdCatLink, each pairing a product id with
 * the list of category ids that forms its path.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;
import java.util.List;

public class SrvOutListCategoryIds extends OutputMessage implements Serializable
{
    private static final long serialVersionUID = 3915369819452037062L;

    public final void setPaths(List<SrvOutPrdCatLink> val){
        Paths=val;
    }

    public final List<SrvOutPrdCatLink> getPaths(){
        return Paths;
    }

    public List<SrvOutPrdCatLink> Paths;
}
