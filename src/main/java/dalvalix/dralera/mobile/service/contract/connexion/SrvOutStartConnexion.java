/*
 * Reply to opening a device session: a session string, an info message, and a current version and
 * update message string for each of Android, BlackBerry and iOS, on top of the inherited error
 * code and message.
 */
package dalvalix.dralera.mobile.service.contract.connexion;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutStartConnexion extends OutputMessage implements Serializable
{
	private static final long serialVersionUID = 4537085315810788920L;

	/**
	 * Each field is public and also has final accessors, and both routes read and write the same
	 * value.
	 */
	public String Session;
	public final void setSession(String val){Session=val;}
	public final String getSession(){return Session;}
	
	public String InfoMessage;
	public final void setInfoMessage(String val){InfoMessage=val;}
	public final String getInfoMessage(){return InfoMessage;}
	
	/**
	 * Read back through getCurentVersionAndroid, spelled as it stands, so code reading this value
	 * must call that name.
	 */
	public String CurrentVersionAndroid;
	public final void setCurrentVersionAndroid(String val){CurrentVersionAndroid=val;}
	public final String getCurentVersionAndroid(){return CurrentVersionAndroid;}
	
	public String MessageUpdateAndroid;
	public final void setMessageUpdateAndroid(String val){MessageUpdateAndroid=val;}
	public final String getMessageUpdateAndroid(){return MessageUpdateAndroid;}
	
	/**
	 * Each platform pairs a current version string with an update message, and nothing here
	 * compares versions, so callers must do any comparison.
	 */
	public String CurrentVersionBlackBerry;
	public final void setCurrentVersionBlackBerry(String val){CurrentVersionBlackBerry=val;}
	public final String getCurrentVersionBlackBerry(){return CurrentVersionBlackBerry;}
	
	public String MessageUpdateBlackBerry;
	public final void setMessageUpdateBlackBerry(String val){MessageUpdateBlackBerry=val;}
	public final String getMessageUpdateBlackBerry(){return MessageUpdateBlackBerry;}
	
	public String CurrentVersionIOS;
	public final void setCurrentVersionIOS(String val){CurrentVersionIOS=val;}
	public final String getCurrentVersionIOS(){return CurrentVersionIOS;}
	
	public String MessageUpdateIOS;
	public final void setMessageUpdateIOS(String val){MessageUpdateIOS=val;}
	public final String getMessageUpdateIOS(){return MessageUpdateIOS;}

}
