/*
 * Request message for GetHierarchies, naming a store, a hierarchy id and a depth as nullable
 * public fields behind final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInGetHierarchies extends InputMessage implements Serializable {

	private static final long serialVersionUID = -3917924403601983185L;
	public String StoreId;
	/**
	 * HierarchyId and Depth are boxed, so null stays distinct from 0 for whoever reads the
	 * request.
	 */
	public Integer HierarchyId;
	public Integer Depth;

	public final void setStoreId(String val) {
		this.StoreId = val;
	}

	public final String getStoreId() {
		return this.StoreId;
	}

	public final void setHierarchyId(Integer val) {
		this.HierarchyId = val;
	}

	public final Integer getHierarchyId() {
		return this.HierarchyId;
	}

	public final void setDepth(Integer val) {
		this.Depth = val;
	}

	public final Integer getDepth() {
		return this.Depth;
	}
}
