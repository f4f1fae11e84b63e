/*
 * Response message for GetHierarchies, wrapping a list of SrvHierarchy nodes in an OutputMessage;
 * the list is stored by reference and stays null if it is never set.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.io.Serializable;
import java.util.List;

public class SrvOutHierarchyList extends OutputMessage implements Serializable {

	private static final long serialVersionUID = 2776174801153823788L;
	public List<SrvHierarchy> HierarchyList;

	public final void setHierarchyList(List<SrvHierarchy> val) {
		this.HierarchyList = val;
	}

	public final List<SrvHierarchy> getHierarchyList() {
		return this.HierarchyList;
	}

}
