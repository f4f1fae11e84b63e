/*
 * Reply carrying a list of full SrvContent items plus the inherited error fields; GetCountries and
 * both list calls of IContentService return it.
 */
package dalvalix.dralera.mobile.service.contract.content;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvContent;

import java.io.Serializable;
import java.util.List;

public class SrvOutListContentsByType extends OutputMessage implements
		Serializable {
	private static final long serialVersionUID = -2718684720934093557L;
	
	/**
	 * The list is kept and handed back by reference, not copied.
	 */
	public List<SrvContent> Contents;
	public final void setContents(List<SrvContent> val){Contents=val;}
	public final List<SrvContent> getContents(){return  Contents;}

}
