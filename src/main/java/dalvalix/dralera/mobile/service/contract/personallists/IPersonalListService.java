/*
 * Declares operations to delete, fetch and push a user's personal lists; the V2 and WithStore
 * variants take the fuller request that adds a store ID.
 */
package dalvalix.dralera.mobile.service.contract.personallists;

import dalvalix.dralera.mobile.service.contract.baskets.SrvInPushBasket;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutPushBasket;

public interface IPersonalListService {
    SrvOutGetPersonalList DeletePersonalList(SrvInPersonalList request);

    SrvOutGetPersonalList DeletePersonalListV2(SrvInPersonalListFull request);

    SrvOutGetPersonalList GetPersonalLists(SrvInPersonalList request);

    SrvOutGetPersonalList GetPersonalListsWithStore(SrvInPersonalListFull request);

    SrvOutGetPersonalList GetPersonalListsWithStoreV2(SrvInPersonalListFull request);

    /**
     * Both push operations answer with the basket push output rather than a personal list message.
     */
    SrvOutPushBasket PushPersonalList(SrvInPushBasket request);

    SrvOutPushBasket PushPersonalListV2(SrvInShoppingListToUpdate request);
}
