/*
 * Ping reply that adds no fields, so callers read only the inherited error code and error message.
 */
package dalvalix.dralera.mobile.service.contract.connexion;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutPing extends OutputMessage implements Serializable {
	private static final long serialVersionUID = -7969376204119363199L;
	
}
