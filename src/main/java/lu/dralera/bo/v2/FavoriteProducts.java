/*
 * Keeps the user's favorites as a PersonalList under a reserved name, plus a per-product usage
 * record holding a count and the time of last use. Each public mutator first applies its action to
 * the list, basket or order the user works with, then mirrors the same items into this list. It
 * passes the product UIDs it gets back to onUsed, then calls cleanUp to trim to MAXIMUM_LINE_ITEMS
 * and reset quantities, and calls markDirty last. getLineItems(FavoriteSortingMethod) uses the
 * usage records to order a copy of the items.
 */
package lu.dralera.bo.v2;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.dralera.ToolsClass;
import lu.dralera.bo.Basket;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.Order;

public final class FavoriteProducts extends PersonalList implements Serializable
{
	public static enum FavoriteSortingMethod
	{
		Alphabetically, Popular, Recent
	}

	/**
	 * Usage record for one product. occurences counts the calls to onAdded, and timestamp holds
	 * the last such call, or the creation time before any.
	 */
	private static final class FavoriteDetail implements Serializable
	{
		private static final long serialVersionUID = -5698544022948696090L;

		private int occurences;
		private Date timestamp;

		public FavoriteDetail()
		{
			super();

			timestamp = new Date();
		}

		public void onAdded()
		{
			timestamp = new Date();
			occurences++;
		}
	}

	private static final int MAXIMUM_LINE_ITEMS = 50;
	/**
	 * Keyed by product UID. Only onUsed writes here and nothing removes entries, so a product
	 * trimmed by cleanUp keeps its count if it is added again.
	 */
	private final Map<String, FavoriteDetail> favoriteDetails;
	private static final String FAVORITE_PRODUCTS_PERSONAL_LIST_NAME = "@@favorites@@";
	private static final long serialVersionUID = 4474279259302473842L;

	public FavoriteProducts()
	{
		super(FAVORITE_PRODUCTS_PERSONAL_LIST_NAME);

		favoriteDetails = new HashMap<String, FavoriteDetail>();
	}

	public List<LineItem> getLineItems(final FavoriteSortingMethod sortingMethod)
	{
		// Sorts a copy, so the stored order of the list stays unchanged.
		List<LineItem> lineItems = new ArrayList<LineItem>(getLineItems());
		final Collator collator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "Éclair" and "eclair" compare as equal
		// alphabetically.
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(lineItems, new Comparator<LineItem>() {
			@Override
			public int compare(LineItem object1, LineItem object2)
			{
				int result;

				switch (sortingMethod)
				{
				case Popular:
				{
					FavoriteDetail favoriteDetail1 = favoriteDetails.get(object1.getProductID());
					FavoriteDetail favoriteDetail2 = favoriteDetails.get(object2.getProductID());
					// A product with no usage record goes after one that has a record. Two such
					// products tie.
					if (favoriteDetail1 == null && favoriteDetail2 == null)
					{
						result = 0;
					}
					else
					{
						if (favoriteDetail1 == null)
						{
							result = 1;
						}
						else
						{
							if (favoriteDetail2 == null)
							{
								result = -1;
							}
							else
							{
								// Most used first
								result = favoriteDetail2.occurences - favoriteDetail1.occurences;
								// Example: counts 5 and 2 give 2 - 5 = -3, which is scaled to -1
								// so the more used item sorts first. Equal counts fall back to the
								// more recent use first.
								if (result == 0)
								{
									result = compareTimestamp(favoriteDetail1, favoriteDetail2);
								}
								else
								{
									result /= Math.abs(result);
								}
							}
						}
					}
					break;
				}
				case Recent:
				{
					FavoriteDetail favoriteDetail1 = favoriteDetails.get(object1.getProductID());
					FavoriteDetail favoriteDetail2 = favoriteDetails.get(object2.getProductID());
					// As in Popular, products with no detail record sort after those that have one.
					result = compareTimestamp(favoriteDetail1, favoriteDetail2);
					break;
				}
				// Alphabetically lands here and sorts by display name, treating a null name as
				// empty text.
				default:
				{
					final String label1 = (object1.getDisplayName() == null ? "" : object1.getDisplayName());
					final String label2 = (object2.getDisplayName() == null ? "" : object2.getDisplayName());
					result = collator.compare(label1, label2);
				}
				}

				return result;
			}

			// Most recent first
			private int compareTimestamp(FavoriteDetail favoriteDetail1, FavoriteDetail favoriteDetail2)
			{
				// A product with no detail record comes after one that has it
				if (favoriteDetail1 == null || favoriteDetail2 == null)
				{
					return favoriteDetail1 == favoriteDetail2 ? 0 : (favoriteDetail1 == null ? 1 : -1);
				}
				int result;
				long timestamp1 = favoriteDetail1.timestamp.getTime();
				long timestamp2 = favoriteDetail2.timestamp.getTime();
				if (timestamp1 > timestamp2)
				{
					result = -1;
				}
				else
				{
					if (timestamp1 < timestamp2)
					{
						result = 1;
					}
					else
					{
						result = 0;
					}
				}
				return result;
			}
		});
		return lineItems;
	}

	public void copyLineItemsTo(PersonalList targetPersonalList, List<String> lineItemIds)
	{
		// Copies the chosen items from the favorites into the target. Then it copies the same ids
		// back from the target into the favorites so that their usage is recorded.
		super.copyLineItemsTo(targetPersonalList, lineItemIds, true);

		List<String> productUIDs = targetPersonalList.copyLineItemsTo(this, lineItemIds, false);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		// onUsed must run before cleanUp. The fresh count and timestamp put these products ahead
		// of older items with the same count in the Popular order, so trimming reaches them last.
		cleanUp();
		markDirty();
	}

	public void addLineItem(PersonalList personalList, SrvLineItem lineItem, boolean isVirtual)
	{
		personalList.addLineItem(lineItem, isVirtual, true);

		addLineItem(lineItem, isVirtual, false);

		onUsed(lineItem.getProductID());

		cleanUp();
		markDirty();
	}

	public void addLineItem(Basket basket, SrvLineItem lineItem)
	{
		basket.addLineItem(lineItem, true);

		addLineItem(lineItem, false, false);

		onUsed(lineItem.getProductID());

		cleanUp();
		markDirty();
	}

	public void addVirtualLineItem(PersonalList personalList, String displayName)
	{
		personalList.addVirtualLineItem(displayName);

		// The favorites get their own virtual item, and that item's product ID becomes the key of
		// the usage record.
		SrvLineItem lineItem = addVirtualLineItem(displayName);
		onUsed(lineItem.getProductID());

		cleanUp();
		markDirty();
	}

	public List<String> copyItems(PersonalList personalList, PersonalList targetPersonalList)
	{
		personalList.copyItems(targetPersonalList, true);

		List<String> productUIDs = personalList.copyItems(this, false);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();

		return productUIDs;
	}

	public List<String> copyItems(SrvOrder srvOrder, PersonalList targetPersonalList, String storeUID)
	{
		// Wraps the service order in a local Order tied to the given store, so its items can be
		// copied into both lists.
		Order order = new Order(srvOrder, storeUID);

		order.copyItems(targetPersonalList);

		List<String> productUIDs = order.copyItems(this);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();

		return productUIDs;
	}

	public List<String> copyItems(Basket basket, PersonalList targetPersonalList)
	{
		basket.copyItems(targetPersonalList);

		List<String> productUIDs = basket.copyItems(this);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();

		return productUIDs;
	}

	public void copyLineItemsTo(PersonalList personalList, Basket targetBasket, List<String> lineItemIds)
	{
		personalList.copyLineItemsTo(targetBasket, lineItemIds, true);

		List<String> productUIDs = personalList.copyLineItemsTo(this, lineItemIds, false);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();
	}

	public void copyLineItemsTo(Order order, Basket basket, List<String> lineItemIds)
	{
		order.copyLineItemsTo(basket, lineItemIds, true);

		List<String> productUIDs = order.copyLineItemsTo(this, lineItemIds, false);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();
	}

	public void copyLineItemsTo(PersonalList sourcePersonalList, PersonalList targetPersonalList, List<String> lineItemIds)
	{
		sourcePersonalList.copyLineItemsTo(targetPersonalList, lineItemIds, true);

		List<String> productUIDs = sourcePersonalList.copyLineItemsTo(this, lineItemIds, false);
		for (String productUID : productUIDs)
		{
			onUsed(productUID);
		}

		cleanUp();
		markDirty();
	}

	private void onUsed(String productUID)
	{
		FavoriteDetail favoriteDetail = favoriteDetails.get(productUID);
		if (favoriteDetail == null)
		{
			favoriteDetail = new FavoriteDetail();
			favoriteDetails.put(productUID, favoriteDetail);
		}
		favoriteDetail.onAdded();
	}

	private void cleanUp()
	{
		// Check that we don't have too many line items
		List<LineItem> lineItems;
		// Example: with 53 items, the Popular order is taken and the last three, at indices 52, 51
		// and 50, are removed by line item id. Products without a usage record sort last, so they
		// are removed first.
		if (getLineItemsCount() > MAXIMUM_LINE_ITEMS)
		{
			// Least popular items are at the end of the list
			lineItems = getLineItems(FavoriteSortingMethod.Popular);
			int toBeRemovedCount = lineItems.size() - MAXIMUM_LINE_ITEMS;
			int index = lineItems.size() - 1;
			while (toBeRemovedCount > 0)
			{
				removeLineItem(lineItems.get(index).getLineItemId(), false);
				toBeRemovedCount--;
				index--;
			}
		}

		// Reset quantity
		lineItems = getLineItems();
		for (LineItem lineItem : lineItems)
		{
			lineItem.setQuantity(ToolsClass.prepareRealQuantity(1.0, lineItem.getVariantID()));

			// quantity for dag
			if (lineItem.getVariantID().endsWith(LineItem.DAG_SUFFIX))
			{
				lineItem.setQuantity(ToolsClass.prepareRealQuantity(1.0, lineItem.getVariantID()));
			}
		}
	}
}
