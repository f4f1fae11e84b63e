/*
 * Returned by the four category-list methods of ICatalogService, holding a list of
 * SrvProductCategory; setCategories keeps the given list itself, so later changes to that list
 * show through the getter.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

import java.io.Serializable;
import java.util.List;

public class SrvOutListCategories extends OutputMessage implements Serializable
{
	private static final long serialVersionUID = -2718684720934093557L;
	
	public final void setCategories(List<SrvProductCategory> val)
	{
        Categories = val;
	}

	public final List<SrvProductCategory> getCategories()
	{
		return Categories;
	}
	
	public List<SrvProductCategory> Categories;
}
