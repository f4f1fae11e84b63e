/*
 * Device session contract: open one from device and app details, ping, close it by session ID, and
 * report device statistics under a session ID.
 */
package dalvalix.dralera.mobile.service.contract.connexion;

import dalvalix.dralera.mobile.service.contract.model.SrvDeviceStat;

public interface IDeviceConnexionService {
	SrvOutStartConnexion StartConnexion(String pDeviceID,
			String pLanguageCulture, String pAppID, String pAppVersion);

	SrvOutPing Ping();

	void CloseConnexion(String pSessionID);

	void SendDeviceStat(String pSessionID, SrvDeviceStat pStat);

}
