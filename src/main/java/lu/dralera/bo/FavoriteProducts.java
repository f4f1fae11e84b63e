package lu.dralera.bo;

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

/**
 * A PersonalList under a reserved name, with per-product usage stats. Every public mutator follows
 * the same order: copy into the target, copy the same items back into favorites, record use,
 * truncate, then mark dirty. Keep that order so stats cover the products actually copied.
 */
public final class FavoriteProducts extends PersonalList implements Serializable {

	private static final long serialVersionUID = 4474279259302473842L;

	/**
	 * Reserved list name, so favorites can be told apart from user lists.
	 */
	private static final String FAVORITE_PRODUCTS_PERSONAL_LIST_NAME = "@@favorites@@";
	private static final int MAXIMUM_LINE_ITEMS = 50;

	/**
	 * Keyed by product id and never pruned, so stats remain for products removed by cleanUp.
	 */
	private final Map<String, FavoriteDetail> favoriteDetails = new HashMap<String, FavoriteDetail>();

	public FavoriteProducts() {
		super(FAVORITE_PRODUCTS_PERSONAL_LIST_NAME);
	}

	public enum FavoriteSortingMethod {
		Alphabetically, Popular, Recent
	};

	/**
	 * Sorts a copy, leaving the stored order untouched. Alphabetical uses primary collator
	 * strength, so case and accents are ignored.
	 */
	public List<LineItem> getLineItems(final FavoriteSortingMethod sortingMethod) {
		final List<LineItem> lineItems = new ArrayList<>(getLineItems());
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(lineItems, new Comparator<LineItem>() {

			@Override
			public int compare(LineItem object1, LineItem object2) {
				int result = 0;
				switch (sortingMethod) {
				// Higher occurrence count first, then the newer timestamp; products with no stats
				// sort last.
				case Popular:
					final FavoriteDetail favoriteDetail1 = favoriteDetails
							.get(object1.getProductID());
					final FavoriteDetail favoriteDetail2 = favoriteDetails
							.get(object2.getProductID());
					if (favoriteDetail1 == null && favoriteDetail2 == null) {
						result = 0;
					} else if (favoriteDetail1 == null) {
						result = 1;
					} else if (favoriteDetail2 == null) {
						result = -1;
					} else {
						final int favoriteDetailOccurences1 = favoriteDetail1.occurences;
						final int favoriteDetailOccurences2 = favoriteDetail2.occurences;
						if (favoriteDetailOccurences1 > favoriteDetailOccurences2) {
							result = -1;
						} else if (favoriteDetailOccurences1 < favoriteDetailOccurences2) {
							result = 1;
						} else {
							result = compareTimestamp(favoriteDetail1, favoriteDetail2);
						}
					}
					break;
				// The newer timestamp first; as in Popular, products with no stats sort last.
				case Recent:
					final FavoriteDetail favoriteDetail3 = favoriteDetails
							.get(object1.getProductID());
					final FavoriteDetail favoriteDetail4 = favoriteDetails
							.get(object2.getProductID());
					result = compareTimestamp(favoriteDetail3, favoriteDetail4);
					break;
				default:
					result = collator.compare(object1.getDisplayName(),
							object2.getDisplayName());
				}
				return result;
			}

			// Descending by time, so the most recently used product comes first; products with no
			// stats sort last.
			private int compareTimestamp(final FavoriteDetail favoriteDetail1,
					final FavoriteDetail favoriteDetail2) {
				if (favoriteDetail1 == null || favoriteDetail2 == null) {
					return favoriteDetail1 == favoriteDetail2 ? 0 : (favoriteDetail1 == null ? 1 : -1);
				}
				int result;
				final long timestamp1 = favoriteDetail1.timestamp.getTime(); 
				final long timestamp2 = favoriteDetail2.timestamp.getTime();
				if (timestamp1 > timestamp2) {
					result = -1;
				} else if (timestamp1 < timestamp2) {
					result = 1;
				} else {
					result = 0;
				}
				return result;
			}
		});
		return lineItems;
	}

	/**
	 * The false flag on the copy back is passed through to PersonalList. Only the returned product
	 * ids count as used.
	 */
	public void copyLineItemsTo(final PersonalList targetPersonalList,
			List<String> lineItemIds) {
		// Copies the line items from the favorites to the grocery list
		super.copyLineItemsTo(targetPersonalList, lineItemIds, true);
		// Copies back the line items from the grocery list to the favorites
		final List<String> productUIDs = targetPersonalList.copyLineItemsTo(
				this, lineItemIds, false);
		// Trigger onUsed for every product added to the grocery list
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
	}
	
	/**
	 * Adds to the target list and to favorites, then counts one use of the product.
	 */
	public void addLineItem(PersonalList personalList, SrvLineItem lineItem, boolean isVirtual) {
		// Adds the line item to the grocery list
		personalList.addLineItem(lineItem, isVirtual, true);
		// Adds back the line item to the favorits
		addLineItem(lineItem, isVirtual, false);
		// Trigger onUsed for every product added to the grocery list
		onUsed(lineItem.getProductID());
		cleanUp();
		markDirty();
	}

	public void addLineItem(Basket basket, SrvLineItem lineItem) {
		// Adds the line item to the basket
		basket.addLineItem(lineItem, true);
		// Adds back the line item to the favorits
		addLineItem(lineItem, false, false);
		// Trigger onUsed for the product added to the basket
		onUsed(lineItem.getProductID());
		cleanUp();
		markDirty();
	}
	
	/**
	 * Uses the id of the virtual item created in favorites, not the one created in the target
	 * list.
	 */
	public void addVirtualLineItem(PersonalList personalList, String displayName) {
		// Adds the virtual line item to the grocery list
		personalList.addVirtualLineItem(displayName);
		// Adds back the virtual line item to the favorits
		SrvLineItem lineItem = addVirtualLineItem(displayName);
		// Trigger onUsed for the product added to the grocery list
		onUsed(lineItem.getProductID());
		cleanUp();
		markDirty();
	}

	public List<String> copyItems(PersonalList personalList,
			PersonalList targetPersonalList) {
		// Copies the line items from the personalList to the grocery list
		personalList.copyItems(targetPersonalList, true);
		// Copies back the line items from the grocery list to the favorites
		final List<String> productUIDs = personalList.copyItems(this, false);
		// Trigger onUsed for every product added to the grocery list
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
		return productUIDs;
	}
	
	/**
	 * Wraps the service order in an Order so it can copy like a list. Only the ids copied into
	 * favorites are counted and returned.
	 */
	public List<String> copyItems(SrvOrder order, PersonalList targetPersonalList, String storeUID) {
		// Copies the line items from the order to the grocery list
		Order orderBo = new Order(order, storeUID);
		orderBo.copyItems(targetPersonalList);
		// Copies the line items from the order to the favorites
		final List<String> productUIDs = orderBo.copyItems(this);
		// Trigger onUsed for every product added to the grocery list
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
		return productUIDs;
	}
	
	public List<String> copyItems(Basket basket, PersonalList targetPersonalList) {
		// Copies the line items from the basket to the grocery list
		basket.copyItems(targetPersonalList);
		// Copies the line items from the basket to the favorites
		final List<String> productUIDs = basket.copyItems(this);
		// Trigger onUsed for every product added to the grocery list
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
		return productUIDs;
	}

	public void copyLineItemsTo(final PersonalList personalList,
			final Basket targetBasket, List<String> lineItemIds) {
		// Copies the line items from the personal list to the basket
		personalList.copyLineItemsTo(targetBasket, lineItemIds, true);
		// Copies the line items from the personal list to the favorites
		final List<String> productUIDs = personalList.copyLineItemsTo(this,
				lineItemIds, false);
		// Trigger onUsed for every product added to the basket
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
	}

	public void copyLineItemsTo(final Order order,
			final Basket targetBasket, List<String> lineItemIds) {
		// Copies the line items from the order to the basket
		order.copyLineItemsTo(targetBasket, lineItemIds, true);
		// Copies the line items from the order to the favorites
		final List<String> productUIDs = order.copyLineItemsTo(this,
				lineItemIds, false);
		// Trigger onUsed for every product added to the basket
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
	}

	public void copyLineItemsTo(final PersonalList personalList,
			final PersonalList targetPersonalList, List<String> lineItemIds) {
		// Copies the line items from the personal list to the grocery list
		personalList.copyLineItemsTo(targetPersonalList, lineItemIds, true);
		// Copies the line items from the personal list to the favorites
		final List<String> productUIDs = personalList.copyLineItemsTo(this,
				lineItemIds, false);
		// Trigger onUsed for every product added to the grocery list
		for (final String productUID : productUIDs) {
			onUsed(productUID);
		}
		cleanUp();
		markDirty();
	}

	/**
	 * Creates the stats entry on first use; every call adds 1 and refreshes the timestamp.
	 */
	private void onUsed(String productUID) {
		FavoriteDetail favoriteDetail = favoriteDetails.get(productUID);
		if (favoriteDetail == null) {
			favoriteDetail = new FavoriteDetail();
			favoriteDetails.put(productUID, favoriteDetail);
		}
		favoriteDetail.onAdded();
	}

	/**
	 * Beyond 50 items, drops from the tail of the Popular order, the least used and oldest. With
	 * 53 items, the last 3 are removed. Afterwards every quantity is reset to a single unit.
	 */
	private void cleanUp() {
		// If favorites' line items count exceed the max value, truncate the
		// lowest occurences
		if (getLineItemsCount() > MAXIMUM_LINE_ITEMS) {
			final List<LineItem> lineItems = getLineItems(FavoriteSortingMethod.Popular);
			int toBeRemovedCount = lineItems.size() - MAXIMUM_LINE_ITEMS;
			int index = lineItems.size() - 1;
			while (toBeRemovedCount > 0) {
				// Works from a sorted snapshot, so removing items does not shift the indexes still
				// to be visited.
				removeLineItem(lineItems.get(index).getLineItemId(), false);
				toBeRemovedCount--;
				index--;
			}
		}
		final List<LineItem> lineItems = getLineItems();
		for (LineItem lineItem : lineItems) {
			lineItem.setQuantity(ToolsClass.prepareRealQuantity(1.0, lineItem.getVariantID()));
			if (lineItem.getVariantID().endsWith(LineItem.DAG_SUFFIX)) {
				lineItem.setQuantity(ToolsClass.prepareRealQuantity(1.0, lineItem.getVariantID()));
			}
		}
	}

	/**
	 * Serializable because it is held in favoriteDetails. A new detail starts at 0 uses with the
	 * creation time.
	 */
	private static final class FavoriteDetail implements Serializable {

		private static final long serialVersionUID = -5698544022948696090L;

		private int occurences;
		private Date timestamp = new Date();

		public FavoriteDetail() {
			super();
		}

		public void onAdded() {
			timestamp = new Date();
			occurences++;
		}
	}
}
