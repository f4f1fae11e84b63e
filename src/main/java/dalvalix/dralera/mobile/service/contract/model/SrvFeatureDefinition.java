/*
 * Describes one feature by code, label, group, SQL type name and primary feature name, all held as
 * strings.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvFeatureDefinition  implements Serializable {

	private static final long serialVersionUID = 2517891153435867160L;
	
	
	public String Code;
	public final void setCode(String val){Code=val;}
	public final String getCode(){return Code;}
	
	public String Label;
	public final void setLabel(String val){Label=val;}
	public final String getLabel(){return Label;}
	
	public String Group;
	public final void setGroup(String val){Group=val;}
	public final String getGroup(){return Group;}
	
	/**
	 * Kept as text; nothing here maps it to a Java type or checks it.
	 */
	public String SqlType;
	public final void setSqlType(String val){SqlType=val;}
	public final String getSqlType(){return SqlType;}
	
	public String PrimaryFeatureName;
	public final void setPrimaryFeatureName(String val){PrimaryFeatureName=val;}
	public final String getPrimaryFeatureName(){return PrimaryFeatureName;}

}
