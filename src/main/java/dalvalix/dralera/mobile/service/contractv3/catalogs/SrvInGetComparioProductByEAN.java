/*
 * Request message for GetComparioProductByEAN, carrying the store, the EAN code and an info level
 * as public fields with final getters and setters.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInGetComparioProductByEAN extends InputMessage implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	public String StoreId;
	public String EAN;
	/**
	 * Boxed Integer, so an info level that was never set stays null rather than zero.
	 */
	public Integer InfoLevel;

	public final void setStoreId(String val) {
		this.StoreId = val;
	}

	public final String getStoreId() {
		return this.StoreId;
	}

	public final void setEAN(String val) {
		this.EAN = val;
	}

	public final String getEAN() {
		return this.EAN;
	}

	public final void setInfoLevel(Integer val) {
		this.InfoLevel = val;
	}

	public final Integer getInfoLevel() {
		return this.InfoLevel;
	}

}
