/*
 * Answer to AddCouponToBasket and PushPersonalList, holding coupon display text, a basket, a
 * personal list and a store id on top of what OutputMessage carries; each accessor reads or writes
 * one public field.
 */
package dalvalix.dralera.mobile.service.contract.baskets;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;

import java.io.Serializable;

public class SrvOutPushBasket extends OutputMessage implements Serializable
{
    private static final long serialVersionUID = -2778447906048803640L;

    public final void setCouponDisplayTexts(String val) {
        CouponDisplayTexts = val;
    }

    public final String getCouponDisplayTexts() {
        return CouponDisplayTexts;
    }

    public final void setBasket(SrvBasket val) {
        Basket = val;
    }

    public final SrvBasket getBasket() {
        return Basket;
    }

    public final void setPersonalList(SrvPersonalList val) {
        PersonalList = val;
    }

    public final SrvPersonalList getPersonalList() {
        return PersonalList;
    }

    /**
     * StoreId is an Integer here while SrvInPushBasket sends it as a String, so code passing it
     * between the two must convert it; unboxing a null Integer into an int throws
     * NullPointerException.
     */
    public final void setStoreId(Integer val) {
        StoreId = val;
    }

    public final Integer getStoreId() {
        return StoreId;
    }

    public String CouponDisplayTexts;
    public SrvBasket Basket;
    public SrvPersonalList PersonalList;
    public Integer StoreId;
}
