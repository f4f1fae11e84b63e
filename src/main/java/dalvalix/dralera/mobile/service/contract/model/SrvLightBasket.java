/*
 * Basket summary with a name, a creation date and an item count.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLightBasket extends SrvObject implements Serializable {

	private static final long serialVersionUID = -2534677365335989907L;
	
	public String Name;
	public final void setName(String val){Name=val;}
	public final String getName(){return Name;}
	
	/**
	 * The date is a plain string, so no format is enforced here.
	 */
	public String CreationDate;
	public final void setCreationDate(String val){CreationDate=val;}
	public final String getCreationDate(){return CreationDate;}
	
	/**
	 * Boxed, so null means the count was never set, which is distinct from 0.
	 */
	public Integer NumItems;
	public final void setNumItems(Integer val){NumItems=val;}
	public final Integer getNumItems(){return NumItems;}

}
