/*
 * Declares catalog lookups: category lists by store, by parent, for promotions or by request
 * object, product lists and single products, and quick or full name searches, either of which may
 * be limited to a category. Every method but GetCategories and GetCategoriesForProducts takes
 * plain string ids with the application id first; those two take a request object holding a store
 * id and a list of ids.
 */
package dalvalix.dralera.mobile.service.contract.catalogs;

public interface ICatalogService
{
    SrvOutListCategories GetListCategoriesByStore(String applicationID, String storeID, String instanceID, String lang);
    SrvOutListCategories GetListChildCategories(String applicationID, String storeID, String categoryID, String instanceID, String lang);
    SrvOutListProducts GetListProductsByCategory(String applicationID, String categoryID, String storeID);
    SrvOutListCategories GetListPromoCategoriesByStore(String applicationID, String storeID, String instanceID, String lang);
    SrvOutGetProduct GetProduct(String applicationID, String productID, String storeID);
    /**
     * Unlike GetProduct, this lookup takes a siteID in place of a storeID.
     */
    SrvOutGetProduct GetProductByEANCode(String applicationID, String eanCode, String siteID);
    /**
     * The quick searches also take an instanceID and return category ids and counts as well as
     * products, while SearchProductByName returns only a product list.
     */
    SrvOutQuickSearchProducts QuickSearchProductByName(String applicationID, String storeID, String searchString, String instanceID);
    SrvOutQuickSearchProducts QuickSearchProductByNameInCategory(String applicationID, String storeID, String categoryID, String searchString, String instanceID);
    SrvOutListProducts GetAllProductsUnderCategory(String applicationID, String categoryID, String storeID);
    SrvOutListCategories GetCategories(SrvInListCategories inMessage);
    SrvOutListCategoryIds GetCategoriesForProducts(SrvInListProducts inMessage);
    SrvOutSearchProducts SearchProductByName(String applicationID, String storeID, String searchString);
    SrvOutSearchProducts SearchProductByNameInCategory(String applicationID, String storeID, String categoryID, String searchString);
}
