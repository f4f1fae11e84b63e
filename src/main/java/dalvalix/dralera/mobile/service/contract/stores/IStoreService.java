/*
 * Declares store lookups keyed by session ID: slots by postal code, all stores, a paged list,
 * summary info and one store by ID.
 */
package dalvalix.dralera.mobile.service.contract.stores;

public interface IStoreService {
    SrvOutListSlots GetAvailableSlots(String sessionID, String postalCode);

    SrvOutGetListStore GetListStores(String sessionID);

    SrvOutGetListStoreInfos GetListStoresInfo(String sessionID);

    /**
     * Page number and page size arrive as strings, not numbers.
     */
    SrvOutGetListStore GetListStoresPaginated(String sessionID, String numPage, String nbStoresPerPage);

    SrvOutGetStore GetStore(String sessionID, String storeID);
}
