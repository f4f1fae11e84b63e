/*
 * Answer to IBasketService.SaveBasketAsOrderForUser, adding one order id string to what
 * OutputMessage holds; the setter and getter touch the public OrderId field directly.
 */
package dalvalix.dralera.mobile.service.contract.baskets;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutCreateOrder extends OutputMessage implements Serializable
{
    private static final long serialVersionUID = 9106017742057513486L;

    public final void setOrderId(String val) {
        OrderId = val;
    }

    public final String getOrderId() {
        return OrderId;
    }

    public String OrderId;
}
