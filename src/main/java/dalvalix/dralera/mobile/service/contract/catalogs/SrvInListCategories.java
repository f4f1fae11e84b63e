/*
 * Request for ICatalogService.GetCategories, naming one store and a list of category ids; the
 * setters store the list passed in, not a copy, so later changes to it show through.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;
import java.util.List;

public class SrvInListCategories extends InputMessage implements Serializable
{
	private static final long serialVersionUID = -2778447906048803640L;
	
	public final void setStoreID(String val){
		StoreID=val;
	}
	
	public final String getStoreID(){
		return StoreID;
	}

    public final void setCategoryIDs(List<String> val){
        CategoryIDs=val;
    }

    public final List<String> getCategoryIDs(){
        return CategoryIDs;
    }

	public String StoreID;
    public List<String> CategoryIDs;
}
