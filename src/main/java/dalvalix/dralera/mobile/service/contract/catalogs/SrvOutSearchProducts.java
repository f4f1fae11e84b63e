/*
 * Returned by SearchProductByName and SearchProductByNameInCategory as a flat list of
 * SrvLightProduct, with none of the category ids or counts that the quick search answer carries.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightProduct;

import java.io.Serializable;
import java.util.List;

public class SrvOutSearchProducts extends OutputMessage implements Serializable
{
	private static final long serialVersionUID = 9106017742057513486L;
	
	public final void setProducts(List<SrvLightProduct> val)
	{
        Products = val;
	}

	public final List<SrvLightProduct> getProducts()
	{
		return Products;
	}
	
	
	public List<SrvLightProduct> Products;
}
