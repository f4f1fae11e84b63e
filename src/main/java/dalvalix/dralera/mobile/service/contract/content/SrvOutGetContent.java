/*
 * Reply carrying one full SrvContent, with its Data as well as the light fields, next to the
 * inherited error code and message.
 */
package dalvalix.dralera.mobile.service.contract.content;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvContent;

import java.io.Serializable;

public class SrvOutGetContent extends OutputMessage implements Serializable {
	private static final long serialVersionUID = -1275277003641746562L;
	
	
	/**
	 * Stays null unless set.
	 */
	public SrvContent Content;
	public final void setContent(SrvContent val){Content=val;}
	public final SrvContent getContent(){return Content;}
	
}
