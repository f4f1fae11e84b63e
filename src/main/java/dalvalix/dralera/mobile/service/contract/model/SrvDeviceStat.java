/*
 * Device statistics sent through SendDeviceStat along with a session ID.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvDeviceStat  implements Serializable {

	private static final long serialVersionUID = -2778447906048803640L;
	
	/**
	 * The first four fields match the parameters of StartConnexion; the OS name, OS version and
	 * screen fields add detail that call does not take.
	 */
	public String DeviceID;
	public final void setDeviceID(String val){DeviceID=val;}
	public final String getDeviceID(){return DeviceID;}
	
	public String LanguageCulture;
	public final void setLanguageCulture(String val){LanguageCulture=val;}
	public final String getLanguageCulture(){return LanguageCulture;}
	
	public String AppID;
	public final void setAppID(String val){AppID=val;}
	public final String getAppID(){return AppID;}
	
	public String AppVersion;
	public final void setAppVersion(String val){AppVersion=val;}
	public final String getAppVersion(){return AppVersion;}
	
	public String OsName;
	public final void setOsName(String val){OsName=val;}
	public final String getOsName(){return  OsName;}
	
	public String OsVersion;
	public final void setOsVersion(String val){OsVersion=val;}
	public final String getOsVersion(){return OsVersion;}
	
	/**
	 * A single free-form string; no format is parsed here.
	 */
	public String Screen;
	public final void setScreen(String val){Screen=val;}
	public final String getScreen(){return Screen;}
	
	

}
