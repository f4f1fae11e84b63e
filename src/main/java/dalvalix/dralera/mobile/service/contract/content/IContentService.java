/*
 * Content lookups, each keyed by a session ID first; GetCountries shares the list reply type.
 */
package dalvalix.dralera.mobile.service.contract.content;

public interface IContentService {
	SrvOutListContentsByType GetCountries(String pSessionID);

	SrvOutGetContent GetContentByLanguage(String pSessionID,
			String pLanguageCulture);

	SrvOutGetContent GetContent(String pSessionID, String pContentID);

	SrvOutListContentsByType GetListContentsByTypeAndLanguage(
			String pSessionID, String pLanguageCulture);

	/**
	 * The content type arrives as a String, not as SrvContentType.
	 */
	SrvOutListContentsByType GetListContentsByType(String pSessionID,
			String nSrvContentType);
}
