/*
 * Returned by GetListProductsByCategory and GetAllProductsUnderCategory, carrying the products as
 * SrvLightProduct entries; the accessors read and write the public Products field with no copying
 * or null checks.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightProduct;

import java.io.Serializable;
import java.util.List;

public class SrvOutListProducts extends OutputMessage implements Serializable
{
	private static final long serialVersionUID = 3915369819452037062L;
	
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
