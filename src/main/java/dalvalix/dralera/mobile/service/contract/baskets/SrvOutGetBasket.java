/*
 * Returned by all four IBasketService basket reads, light or full; it has one slot for a SrvBasket
 * and one for a SrvLightBasket, and nothing here ties either slot to the method that was called.
 */
package dalvalix.dralera.mobile.service.contract.baskets;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvLightBasket;

import java.io.Serializable;

public class SrvOutGetBasket extends OutputMessage implements Serializable
{
    private static final long serialVersionUID = -2778447906048803640L;

    public final void setMyBasket(SrvBasket val) {
        MyBasket = val;
    }

    public final SrvBasket getMyBasket() {
        return MyBasket;
    }

    public final void setMyLightBasket(SrvLightBasket val) {
        MyLightBasket = val;
    }

    public final SrvLightBasket getMyLightBasket() {
        return MyLightBasket;
    }

    /**
     * Both fields are public and start null, so a reader should check each for null rather than
     * assume which one was filled.
     */
    public SrvBasket MyBasket;
    public SrvLightBasket MyLightBasket;
}
