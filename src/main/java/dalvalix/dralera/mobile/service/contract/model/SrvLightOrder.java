/*
 * Order summary: owner user ID, tracking number, country, status code, total and creation date.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLightOrder extends SrvObject implements Serializable {

	private static final long serialVersionUID = 2412198912750012176L;
	
	public String UserID;
	public final void setUserID(String val){UserID=val;}
	public final String getUserID(){return UserID;}
	
	public Integer TrackingNumber;
	public final void setTrackingNumber(Integer val){TrackingNumber=val;}
	public final Integer getTrackingNumber(){return TrackingNumber;}
	
	public String Country;
	public final void setCountry(String val){Country=val;}
	public final String getCountry(){return Country;}
	
	/**
	 * Status is a bare Integer, and no code here names its values.
	 */
	public Integer Status;
	public final void setStatus(Integer val){Status=val;}
	public final Integer getStatus(){return Status;}
	
	public Double Total;
	public final void setTotal(Double val){Total=val;}
	public final Double getTotal(){return Total;}
	
	/**
	 * Held as text like the other dates in these classes, so any ordering or parsing is up to the
	 * caller.
	 */
	public String CreatedDate;
	public final void setCreatedDate(String val){CreatedDate=val;}
	public final String getCreatedDate(){return CreatedDate;}

}
