/*
 * Base for every reply type here, carrying an int error code and an error message.
 */
package dalvalix.dralera.mobile.service.contract.messages;

import java.io.Serializable;

public class OutputMessage implements Serializable
{

	private static final long serialVersionUID = 4537085315810788920L;

	/**
	 * A primitive int, so an unset code reads as 0, never null.
	 */
	public int ErrorCode;
	public final void setErrorCode(int val){ErrorCode=val;}
	public final int getErrorCode(){return ErrorCode;}
	
	public String ErrorMessage;
	public final void setErrorMessage(String val){ErrorMessage=val;}
	public final String getErrorMessage(){return ErrorMessage;}
	
}
