/*
 * Request message for GetComparioProductById: it carries a store, three separate identifiers
 * (family, product and a string WinartId) and an info level, all public and nullable, behind final
 * accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInGetComparioProductById extends InputMessage implements Serializable {

	/**
	 * This value is the same as in other message classes, which is harmless because it is only
	 * compared for the same class; changing it stops earlier serialized instances from being read.
	 */
	private static final long serialVersionUID = -3858161218487207310L;
	public String StoreId;
	public Integer FamilyId;
	public Integer ProductId;
	public String WinartId;
	public Integer InfoLevel;

	public final void setStoreId(String val) {
		this.StoreId = val;
	}

	public final String getStoreId() {
		return this.StoreId;
	}

	public final void setFamilyId(Integer val) {
		this.FamilyId = val;
	}

	public final Integer getFamilyId() {
		return this.FamilyId;
	}

	public final void setProductId(Integer val) {
		this.ProductId = val;
	}

	public final Integer getProductId() {
		return this.ProductId;
	}

	public final void setInfoLevel(Integer val) {
		this.InfoLevel = val;
	}

	public final Integer getInfoLevel() {
		return this.InfoLevel;
	}

	public final void setWinartId(String val) {
		this.WinartId = val;
	}

	public final String getWinartId() {
		return this.WinartId;
	}

}
