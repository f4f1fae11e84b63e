/*
 * Declares three order lookups, each taking the caller's session ID and returning its own output
 * message type.
 */
package dalvalix.dralera.mobile.service.contract.orders;

public interface IOrderService {
    SrvOutListOrders GetListOrdersByUser(String sessionID);

    SrvOutGetOrder GetOrder(String sessionID, String orderId);

    SrvOutListSubstitutions GetSubstitutionsForOrder(String sessionID, String orderId);
}
