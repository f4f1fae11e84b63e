/*
 * Response message for both single-product lookups in ICatalogService, by id and by EAN; it wraps
 * one SrvComparioProduct in an OutputMessage, and Product stays null until it is set.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contractv3.model.SrvComparioProduct;

import java.io.Serializable;

public class SrvOutComparioProduct extends OutputMessage implements Serializable {

	private static final long serialVersionUID = -9048809136797716694L;
	public SrvComparioProduct Product;

	public final void setProduct(SrvComparioProduct val) {
		this.Product = val;
	}

	public final SrvComparioProduct getProduct() {
		return this.Product;
	}

}
