/*
 * Adapts a service basket to the personal list contract, passing most getters straight through to
 * it. Its items list is the single store: add and remove change it in place, while getLineItems
 * and sort build new LineItem wrappers on each call. Whether the dirty listener hears of a change
 * depends on the caller's flag. The bulk operations apply their changes silently and then notify
 * at most once at the end.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Basket extends AbstractPersonalList
{

	private static final long serialVersionUID = 4526719324426910963L;

	public static final String BASKET_PERSONAL_LIST_NAME = "ShoppingBasket";

	private final SrvBasket basket;

	private String storeUID;
	
	public Basket(SrvBasket aBasket, String storeID)
	{
		this.basket = aBasket;
		this.storeUID = storeID;
	}

	public SrvBasket getBasket()
	{
		return basket;
	}

	public String getStoreUID()
	{
		return storeUID;
	}
	
	public final String getCreationDate()
	{
		return basket.getCreationDate();
	}

	public final Double getDiscountTotal()
	{
		return basket.getDiscountTotal();
	}

	public final Double getHandling()
	{
		return basket.getHandling();
	}

	public final Integer getID()
	{
		return basket.getID();
	}

	public final String getName()
	{
		return basket.getName();
	}

	public final String getUID()
	{
		return basket.getUID();
	}

	public final Date getVersion()
	{
		return basket.getVersion();
	}

	public final String getVersionTag()
	{
		return basket.getVersionTag();
	}

	public final Integer getNumItems()
	{
		return basket.getNumItems();
	}

	public final Integer getPointsPlus()
	{
		return basket.getPointsPlus();
	}

	public final Double getSubTotal()
	{
		return basket.getSubTotal();
	}

	public final Double getTotal()
	{
		return basket.getTotal();
	}

	public final Double getVidanges()
	{
		return basket.getVidanges();
	}

	@Override
	public List<LineItem> getLineItems()
	{
		List<LineItem> myBasketItems = new ArrayList<LineItem>();
		final List<SrvLineItem> myLineItems = basket.getItems();
		for (SrvLineItem aServiceLineItem : myLineItems)
		{
			LineItem lineItem = new LineItem(this, aServiceLineItem, false, false);
			myBasketItems.add(lineItem);
		}
		return myBasketItems;
	}

	@Override
	protected void addLineItem(SrvLineItem aServiceLineItem, boolean isVirtual, boolean markDirty)
	{
		// The virtual flag is ignored, and markDirty decides whether the change is announced.
		addLineItem(aServiceLineItem, markDirty);
	}

	public void addLineItem(SrvLineItem aServiceLineItem, boolean announceLineItemAddition)
	{
		final AtomicBoolean newLineItem = new AtomicBoolean();
		
		// An item matching an existing product and variant only raises that item's quantity,
		// capped at the products limit; otherwise a deep copy is appended. Whether a new item was
		// added is recorded in the flag but not used here.
		this.addLineItemOrQuantity(basket.getItems(), aServiceLineItem, announceLineItemAddition, newLineItem); 
	}

	public List<String> copyItems(AbstractPersonalList into)
	{
		List<String> productUIDs = new ArrayList<String>();
		final List<SrvLineItem> myLineItems = basket.getItems();
		for (SrvLineItem aServiceLineItem : myLineItems)
		{
			// Each item is added to the target without notifying its listener. The single
			// markDirty below then announces the whole copy: three basket items give three silent
			// adds and one notification. The returned product ids follow basket order and may
			// repeat.
			into.addLineItem(aServiceLineItem, false, false);
			productUIDs.add(aServiceLineItem.getProductID());
		}
		// Marks the target personal list as modified
		if (basket.getItems().size() >= 1)
		{
			into.markDirty();
		}
		return productUIDs;
	}

	@Override
	protected boolean removeLineItem(String lineItemId, boolean announceLineItemRemoval)
	{
		for (Iterator<SrvLineItem> iterator = basket.getItems().iterator(); iterator.hasNext();)
		{
			final SrvLineItem aLineItem = iterator.next();
			// Only the first item with this line item id is removed before returning true.
			if (aLineItem.getLineItemId().equals(lineItemId))
			{
				iterator.remove();
				if (announceLineItemRemoval)
				{
					this.markDirty();
				}
				return true;
			}
		}
		return false;
	}

	public void removeLineItems(List<String> lineItemIds)
	{
		boolean hasBeenModified = false;
		for (String aLineItemId : lineItemIds)
		{
			// Removals are silent, and one markDirty follows if any id matched: ids a and x, where
			// only a exists, give one removal and one notification.
			final boolean removed = removeLineItem(aLineItemId, false);
			if (removed)
			{
				hasBeenModified = true;
			}
		}
		if (hasBeenModified)
		{
			markDirty();
		}
	}

	@Override
	protected void switchLineItemStruckState(LineItem lineItem)
	{
		// there is no such feature in the basket
	}

	@Override
	public List<LineItem> sort(SortingMethod sortingMethod, Map<Integer, String> departments)
	{
		// The items are sorted in a copy so that the basket's own order is left unchanged; Manual
		// keeps the copy's order.
		final List<SrvLineItem> duplicatedLineItems = new ArrayList<SrvLineItem>(basket.getItems());
		AbstractPersonalList.sortSrvLineItems(sortingMethod, duplicatedLineItems, departments);
		final List<LineItem> lineItems = new ArrayList<LineItem>();
		for (SrvLineItem aServiceLineItem : duplicatedLineItems)
		{
			// The wrappers share the basket's SrvLineItem objects; only the list holding them is
			// new.
			LineItem lineItem = new LineItem(this, aServiceLineItem, false, false);
			lineItems.add(lineItem);
		}
		return lineItems;
	}
	
}
