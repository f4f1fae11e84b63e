/*
 * Declares basket operations: pushes take a SrvInPushBasket and return SrvOutPushBasket, reads
 * take a user with or without a store id, and saving returns SrvOutCreateOrder.
 */
package dalvalix.dralera.mobile.service.contract.baskets;

public interface IBasketService
{
    SrvOutPushBasket AddCouponToBasket(SrvInPushBasket msg);

    SrvOutPushBasket PushPersonalList(SrvInPushBasket msg);

    SrvOutGetBasket GetBasketForUser(String User);

    SrvOutGetBasket GetBasketForUserAndStore(String User, String iStore);

    SrvOutGetBasket GetLightBasketForUser(String User);

    SrvOutGetBasket GetLightBasketForUserAndStore(String User, String iStore);

    SrvOutCreateOrder SaveBasketAsOrderForUser(String User);
}
