/*
 * Basket-derived list holding real line items and SrvLineItemFake entries in two separate lists,
 * both null until set.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvPersonalList extends SrvLightBasket implements Serializable {

    private static final long serialVersionUID = -2534677365335989907L;
    public List<SrvLineItem>   Items;
    public List<SrvLineItemFake> FakeItems;

    public final void setItems(List<SrvLineItem> val) {
        this.Items = val;
    }

    public final List<SrvLineItem> getItems() {
        return this.Items;
    }

    /**
     * The fake items stay apart from Items; nothing here merges or counts the two lists together.
     */
    public final void setFakeItems(List<SrvLineItemFake> val) {
        this.FakeItems = val;
    }

    public final List<SrvLineItemFake> getFakeItems() {
        return this.FakeItems;
    }

}
