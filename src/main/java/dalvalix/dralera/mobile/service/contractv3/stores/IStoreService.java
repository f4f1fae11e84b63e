package dalvalix.dralera.mobile.service.contractv3.stores;

/**
 * Stores service interface.
 */
public interface IStoreService {

}
