/*
 * Base request holding a session string, settable through the public field or its final accessors.
 */
package dalvalix.dralera.mobile.service.contract.messages;

import java.io.Serializable;

public class InputMessage implements Serializable
{
	private static final long serialVersionUID = -8719010835293220480L;
	
	public String Session;
	public final void setSession(String val){Session=val;}
	public final String getSession(){return Session;}
	
}
