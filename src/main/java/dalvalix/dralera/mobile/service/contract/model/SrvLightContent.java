/*
 * Content summary: an int type and a short data string, which SrvContent extends with full Data.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLightContent extends SrvObject implements Serializable {

	private static final long serialVersionUID = -7969376204119363199L;
	
	/**
	 * A plain int, so an unset type reads as 0.
	 */
	public int Type;
	public final void setType(int val){Type=val;}
	public final int getType(){return Type;}
	
	public String ShortData;
	public final void setShortData(String val){ShortData=val;}
	public final String getShortData(){return ShortData;}
	
}
