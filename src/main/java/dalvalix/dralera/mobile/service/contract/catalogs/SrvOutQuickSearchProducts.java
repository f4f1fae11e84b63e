/*
 * Answer to the quick name searches of ICatalogService, pairing the found products with category
 * data: root category ids, category ids, SrvProductCategory objects and two lists of counts.
 * Nothing here links these lists, and no code checks that NbFound or NbFoundPromos match
 * CategoriesID in length or order, so a reader relies on how the service fills them.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightProduct;
import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

import java.io.Serializable;
import java.util.List;

public class SrvOutQuickSearchProducts extends OutputMessage implements Serializable
{
	private static final long serialVersionUID = 3915369819452037062L;
	
	public final void setRootCategoriesID(List<String> val)
	{
        RootCategoriesID = val;
	}

	public final List<String> getRootCategoriesID()
	{
		return RootCategoriesID;
	}
	
	public final void setCategoriesID(List<String> val)
	{
        CategoriesID = val;
	}

	public final List<String> getCategoriesID()
	{
		return CategoriesID;
	}
	
	public final void setCategories(List<SrvProductCategory> val)
	{
        Categories = val;
	}

	public final List<SrvProductCategory> getCategories()
	{
		return Categories;
	}
	
	public final void setNbFound(List<Integer> val)
	{
        NbFound = val;
	}

	public final List<Integer> getNbFound()
	{
		return NbFound;
	}
	
	public final void setNbFoundPromos(List<Integer> val)
	{
        NbFoundPromos = val;
	}

	public final List<Integer> getNbFoundPromos()
	{
		return NbFoundPromos;
	}
	
	public final void setFoundProducts(List<SrvLightProduct> val)
	{
        FoundProducts = val;
	}

	public final List<SrvLightProduct> getFoundProducts()
	{
		return FoundProducts;
	}
	
	public List<String> RootCategoriesID;
	public List<String> CategoriesID;
	public List<SrvProductCategory> Categories;
	/**
	 * The counts are boxed Integer values, so an entry can be null, and unboxing it into an int
	 * throws NullPointerException.
	 */
	public List<Integer> NbFound;
	public List<Integer> NbFoundPromos;
	public List<SrvLightProduct> FoundProducts;
}
