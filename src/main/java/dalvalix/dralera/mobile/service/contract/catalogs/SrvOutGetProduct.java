/*
 * Returned by GetProduct and GetProductByEANCode, wrapping one SrvProduct next to what
 * OutputMessage holds; Product stays null until setProduct is called.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvProduct;

import java.io.Serializable;

public class SrvOutGetProduct extends OutputMessage implements Serializable 
{
	private static final long serialVersionUID = -7909331544028007996L;

	public final void setProduct(SrvProduct val) 
	{
        Product = val;
	}

	public final SrvProduct getProduct() 
	{
		return Product;
	}
	
	public SrvProduct Product;
}
