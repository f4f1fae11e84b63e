/*
 * Full content item: the light fields of SrvLightContent plus a Data string.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvContent extends SrvLightContent implements Serializable {

	private static final long serialVersionUID = -7909331544028007996L;
	
	public String Data;
	public final void setData(String val){Data=val;}
	public final String getData(){return Data;}
	
}
