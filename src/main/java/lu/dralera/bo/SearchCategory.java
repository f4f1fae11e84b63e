/*
 * Carries a product category found by a search, together with its promotion count and
 * found-products count.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

/**
 * Model object for categories search result.
 * <p/>
 * Extends SrvProductCategory.
 */
public final class SearchCategory extends SrvProductCategory {

	private static final long serialVersionUID = 2135147596732933624L;

	public int nbPromo;

	public int nbProductsFounds;

	/**
	 * Copies the model's fields one by one; ParentCategories is assigned by reference, so both
	 * objects share it.
	 */
	public SearchCategory(SrvProductCategory model, int nbPromo,
			int nbProductsFounds) {
		this.UID = model.UID;
		this.ID = model.ID;
		this.Name = model.Name;
		this.NbPrds = model.NbPrds;
		this.NbSubCats = model.NbSubCats;
		this.ParentCategories = model.ParentCategories;
		this.PictoUrl = model.PictoUrl;
		this.Version = model.Version;
		this.VersionTag = model.VersionTag;
		this.nbPromo = nbPromo;
		this.nbProductsFounds = nbProductsFounds;
	}
}
