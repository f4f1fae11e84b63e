/*
 * Carries a list of light orders as a serializable output message.
 */
package dalvalix.dralera.mobile.service.contract.orders;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvLightOrder;

import java.io.Serializable;
import java.util.List;

public class SrvOutListOrders extends OutputMessage implements Serializable {
    private static final long serialVersionUID = 9106017742057513486L;
    public List<SrvLightOrder> Orders;

    /**
     * Stores the given list reference without copying, so later changes to the caller's list show
     * here; null is accepted.
     */
    public final void setOrders(List<SrvLightOrder> val) {
        this.Orders = val;
    }

    public final List<SrvLightOrder> getOrders() {
        return this.Orders;
    }
}
