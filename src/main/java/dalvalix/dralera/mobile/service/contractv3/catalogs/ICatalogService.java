/*
 * Declares five catalog operations, each taking one request message type from this package and
 * returning one response message type, so callers and implementations share only these message
 * classes.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

public interface ICatalogService {

	SrvOutHierarchyList GetHierarchies(SrvInGetHierarchies sIn);

	SrvOutListComparioProducts SearchComparioProducts(SrvInProductSearchCriteria sIn);

	SrvOutComparioProduct GetComparioProductById(SrvInGetComparioProductById sIn);

	SrvOutComparioProduct GetComparioProductByEAN(SrvInGetComparioProductByEAN sIn);

	SrvOutFilters GetComparioFilters(SrvInFilters sIn);

}
