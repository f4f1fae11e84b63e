/*
 * Carries one basket push request (user, store, slot and coupon strings plus a SrvPersonalList to
 * update), the input of both AddCouponToBasket and PushPersonalList on IBasketService.
 */
package dalvalix.dralera.mobile.service.contract.baskets;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;

import java.io.Serializable;

public class SrvInPushBasket extends InputMessage implements Serializable
{
    private static final long serialVersionUID = 9106017742057513486L;

    public SrvInPushBasket()
    {
    }

    public final void setUser(String val) {
        User = val;
    }

    public final String getUser() {
        return User;
    }

    public final void setStoreId(String val) {
        StoreId = val;
    }

    public final String getStoreId() {
        return StoreId;
    }

    public final void setSlotId(String val) {
        SlotId = val;
    }

    public final String getSlotId() {
        return SlotId;
    }

    public final void setCoupon(String val) {
        Coupon = val;
    }

    public final String getCoupon() {
        return Coupon;
    }

    public final void setToUpdate(SrvPersonalList val) {
        ToUpdate = val;
    }

    public final SrvPersonalList getToUpdate() {
        return ToUpdate;
    }

    /**
     * The fields are public, so callers may bypass the final accessors, which only read and write
     * them with no checks; null and empty strings are kept as given.
     */
    public String User;
    public String StoreId;
    public String SlotId;
    public String Coupon;
    public SrvPersonalList ToUpdate;
}
