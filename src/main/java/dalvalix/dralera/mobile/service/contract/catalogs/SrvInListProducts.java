/*
 * Request for ICatalogService.GetCategoriesForProducts, naming one store and the product ids to
 * look up; the answer, SrvOutListCategoryIds, pairs each product id with a category id path.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;
import java.util.List;

public class SrvInListProducts extends InputMessage implements Serializable
{
	private static final long serialVersionUID = -1275277003641746562L;
	
	public final void setStoreID(String val){
		StoreID=val;
	}
	
	public final String getStoreID(){
		return StoreID;
	}

    public final void setProductIDs(List<String> val){
        ProductIDs=val;
    }

    public final List<String> getProductIDs(){
        return ProductIDs;
    }

	public String StoreID;
    public List<String> ProductIDs;
}
