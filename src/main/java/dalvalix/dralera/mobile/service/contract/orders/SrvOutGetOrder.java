/*
 * Carries one order as a serializable output message; the order sits in a public field that the
 * final accessors read and write directly.
 */
package dalvalix.dralera.mobile.service.contract.orders;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;

import java.io.Serializable;

public class SrvOutGetOrder extends OutputMessage implements Serializable {
    private static final long serialVersionUID = -7969376204119363199L;
    public SrvOrder Order;

    public final void setOrder(SrvOrder val) {
        this.Order = val;
    }

    public final SrvOrder getOrder() {
        return this.Order;
    }
}
