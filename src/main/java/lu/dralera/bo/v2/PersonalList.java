/*
 * Wraps a service-model personal list that holds real products and free-text "fake" entries in two
 * separate lists, and presents them as one ordered list of LineItem objects. Order comes from a
 * lineItemIndex shared across both lists: adding a new entry appends it at the next index,
 * removing one shifts higher indices down, and switchLineItems swaps two index values.
 * Struck-through state is kept in a local set of line item IDs, not in the backing list. Bulk
 * operations pass false for the dirty flag to the single-item helpers and call markDirty once at
 * the end.
 */
package lu.dralera.bo.v2;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItemFake;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;
import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.dralera.Constants;
import lu.dralera.ToolsClass;
import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.Basket;
import lu.dralera.bo.LineItem;

public class PersonalList extends AbstractPersonalList implements Serializable {
	private static final long serialVersionUID = -4929904346825330741L;

	private SrvPersonalList personalList;
	/**
	 * IDs of struck-through items, held only here; entries are dropped on move and pruned in
	 * replaceRealLineItems when the ID no longer exists in either list.
	 */
	private final Set<String> struckLineItems = new HashSet<String>();

	/**
	 * Builds a category carrying NONE_CATEGORY_UID under the given display name; virtual items
	 * created by addVirtualLineItem use the same UID.
	 */
	public static SrvProductCategory computeNoneProductCategory(String name) {
		SrvProductCategory category = new SrvProductCategory();
		category.setName(name);
		category.setUID(NONE_CATEGORY_UID);

		return category;
	}

	/**
	 * Sorts the given list in place; the lineItemIndex values in the backing list are left
	 * unchanged.
	 */
	private static void sortLineItems(SortingMethod sortingMethod, List<LineItem> lineItems, final Map<Integer, String> departmentsMap) {
		Collections.sort(lineItems, new Comparator<LineItem>() {
			@Override
			public int compare(LineItem a, LineItem b) {
				int result = 0;
				Collator collator = Collator.getInstance();
				// Primary strength compares only base letters, so "apple", "Apple" and "äpple"
				// rank as equal.
				collator.setStrength(Collator.PRIMARY);

				switch (sortingMethod) {
					case Manual:
						// Orders by lineItemIndex and uses the display name only to break equal
						// indices, e.g. indices 2 and 0 give 0 before 2 regardless of name.
						result =
								a.getLineItemIndex() < b.getLineItemIndex()
										? -1
										: (a.getLineItemIndex() > b.getLineItemIndex()
												? 1
												: collator.compare(a.getDisplayName(), b.getDisplayName()));
						break;

					case ByDepartment:
						// Without a department map every pair compares as 0, and because
						// Collections.sort is stable the incoming order is kept.
						if (departmentsMap != null) {
							String aDepartmentId = a.getDepartmentID();
							// A missing or empty department ID is treated as department 0, so such
							// items sort under whatever name the map holds for key 0.
							if (aDepartmentId == null || aDepartmentId.length() == 0) {
								aDepartmentId = "0";
							}

							String bDepartmentId = b.getDepartmentID();
							if (bDepartmentId == null || bDepartmentId.length() == 0) {
								bDepartmentId = "0";
							}

							// The ID string is parsed as an integer to match the map's keys; a
							// non-numeric ID throws NumberFormatException.
							String aDepartmentName = departmentsMap.get(new Integer(aDepartmentId));
							String bDepartmentName = departmentsMap.get(new Integer(bDepartmentId));

							result = collator.compare(aDepartmentName, bDepartmentName);
						}
						break;

					case Alphabetically:
					default:
						result = collator.compare(a.getDisplayName(), b.getDisplayName());
				}

				return result;
			}
		});
	}

	public PersonalList(SrvPersonalList personalList) {
		this(personalList, null);
	}

	/**
	 * The struck IDs are copied into this object's own set, so later changes to the caller's set
	 * have no effect here.
	 */
	public PersonalList(SrvPersonalList personalList, Set<String> struckLineItemIds) {
		this.personalList = personalList;
		if (struckLineItemIds != null) {
			this.struckLineItems.addAll(struckLineItemIds);
		}

		// Normalises the backing list so later code can call getFakeItems() without a null check
		// and always has a version.
		if (this.personalList.getFakeItems() == null) {
			this.personalList.setFakeItems(new ArrayList<SrvLineItemFake>());
		}

		if (this.personalList.getVersion() == null) {
			final Date now = new Date();
			this.personalList.setVersion(now);
		}
	}

	/**
	 * Creates a new, empty list with ID 0, a random UID, and version and creation date both set to
	 * the current time.
	 */
	public PersonalList(String personalListName) {
		personalList = new SrvPersonalList();
		personalList.setID(0);
		personalList.setItems(new ArrayList<SrvLineItem>());
		personalList.setFakeItems(new ArrayList<SrvLineItemFake>());
		personalList.setName(personalListName);
		personalList.setNumItems(0);
		personalList.setUID(UUID.randomUUID().toString());

		Date now = new Date();

		personalList.setVersion(now);
		personalList.setCreationDate(ToolsClass.formatVeryLongDate(now));
	}

	public SrvPersonalList getPersonalList() {
		return personalList;
	}

	@Override
	public final String getCreationDate() {
		return personalList.getCreationDate();
	}

	@Override
	public final Integer getID() {
		return personalList.getID();
	}

	@Override
	public String getName() {
		return personalList.getName();
	}

	@Override
	public String getUID() {
		return personalList.getUID();
	}

	@Override
	public Date getVersion() {
		return personalList.getVersion();
	}

	@Override
	public String getVersionTag() {
		return personalList.getVersionTag();
	}

	public void setName(String val) {
		personalList.setName(val);
	}

	public int getLineItemsCount() {
		return (personalList.getItems().size() + personalList.getFakeItems().size());
	}

	/**
	 * Returns the live set rather than a copy, so callers that change it change this list's struck
	 * state.
	 */
	public Set<String> getStruckLineItemIds() {
		return struckLineItems;
	}

	/**
	 * Merges the two backing lists by lineItemIndex, assuming each is already in ascending index
	 * order. Example: real indices [0, 2] and fake [1]; step 1 compares 0 and 1 and takes the real
	 * item, step 2 compares 2 and 1 and takes the fake one, step 3 has no fake left (MAX_VALUE)
	 * and takes real 2.
	 */
	@Override
	public List<LineItem> getLineItems() {
		List<LineItem> items = new ArrayList<LineItem>();

		Iterator<SrvLineItem> lineItemIterator = personalList.getItems().iterator();
		Iterator<SrvLineItemFake> lineItemFakeIterator = personalList.getFakeItems().iterator();

		SrvLineItem lineItem = null;
		SrvLineItemFake lineItemFake = null;

		int lineItemsCount = getLineItemsCount();
		for (int i = 0; i < lineItemsCount; i++) {
			if (lineItem == null && lineItemIterator.hasNext()) {
				lineItem = lineItemIterator.next();
			}

			if (lineItemFake == null && lineItemFakeIterator.hasNext()) {
				lineItemFake = lineItemFakeIterator.next();
			}

			// An exhausted list reports Integer.MAX_VALUE so the other list always wins the
			// comparison.
			int lineItemIndex = lineItem == null ? Integer.MAX_VALUE : lineItem.getLineItemIndex();
			int lineItemFakeIndex = lineItemFake == null ? Integer.MAX_VALUE : lineItemFake.getLineItemIndex();

			// On equal indices the fake item is taken first.
			if (lineItemIndex < lineItemFakeIndex) {
				items.add(new LineItem(this, lineItem, struckLineItems.contains(lineItem.getLineItemId())));
				lineItem = null;
			} else {
				items.add(new LineItem(this, lineItemFake, struckLineItems.contains(lineItemFake.getLineItemId())));
				lineItemFake = null;
			}
		}

		return items;
	}

	public final boolean isEmpty() {
		return getLineItemsCount() <= 0;
	}

	/**
	 * Copies every item, in display order, into the target without removing it here; the result
	 * lists product IDs for real items and display names for fake ones.
	 */
	List<String> copyItems(PersonalList targetPersonalList, boolean shouldMarkDirty) {
		List<String> lineItemIds = new ArrayList<String>();
		for (LineItem lineItem : getLineItems()) {
			lineItemIds.add(lineItem.getLineItemId());
		}

		return copyOrMoveLineItemsTo(targetPersonalList, lineItemIds, false, shouldMarkDirty);
	}

	/**
	 * Adds to the real or fake list, either merging into an existing entry or appending a new one;
	 * only a newly appended entry gets an index, namely count minus one, which places it last.
	 */
	@Override
	protected void addLineItem(SrvLineItem lineItem, boolean isVirtual, boolean shouldMarkDirty) {
		AtomicBoolean isNew = new AtomicBoolean();
		if (!isVirtual) {
			addLineItemOrQuantity(personalList.getItems(), lineItem, false, isNew);
		} else {
			addLineItemFakeOrQuantity(personalList.getFakeItems(), lineItem, false, isNew);
		}

		if (isNew.get()) {
			if (!isVirtual) {
				personalList.getItems().get(personalList.getItems().size() - 1).setLineItemIndex(getLineItemsCount() - 1);
			} else {
				personalList.getFakeItems().get(personalList.getFakeItems().size() - 1).setLineItemIndex(getLineItemsCount() - 1);
			}
		}

		if (shouldMarkDirty) {
			markDirty();
		}
	}

	/**
	 * Creates a free-text entry with quantity 1, no category and the unity unit suffix.
	 */
	SrvLineItem addVirtualLineItem(String realDisplayName) {
		return addVirtualLineItemEdited(realDisplayName, 1.0, NONE_CATEGORY_UID, LineItem.UNITY_SUFFIX);
	}

	private SrvLineItem addVirtualLineItemEdited(String realDisplayName,
																							 Double quantity,
																							 String categoryUID,
																							 String variantID) {
		SrvLineItem realLineItem = new SrvLineItem();
		realLineItem.setDisplayName(realDisplayName);
		realLineItem.setVariantID(variantID);
		// The quantity is normalised for the unit before being stored.
		realLineItem.setQuantity((double) ToolsClass.prepareRealQuantity(quantity, variantID));
		realLineItem.setPackaging("");
		realLineItem.setAnyCategory(categoryUID);
		realLineItem.setBrand("");
		realLineItem.setComment("");
		realLineItem.setDiscountNbPoints(0);
		realLineItem.setDiscountPromo("");
		realLineItem.setDiscountPromoPoint("");
		realLineItem.setDiscountSpecialAction("");
		realLineItem.setImageUrl("");
		realLineItem.setIsAvailable(true);
		realLineItem.setSubBrand("");
		// The display name doubles as the product ID, which is what copyOrMoveLineItemsTo reports
		// for fake entries.
		realLineItem.setProductID(realDisplayName);
		realLineItem.setLineItemId(UUID.randomUUID().toString());
		// Placeholder index; addLineItem overwrites it when the entry is appended as new.
		realLineItem.setLineItemIndex(0);
		realLineItem.setDiscountAmount(0.0);
		realLineItem.setLineItemPrice(0.0);
		realLineItem.setListPrice(0.0);
		realLineItem.setDepartmentID("0");

		// Stored as a fake entry and marked dirty; the returned object is this SrvLineItem, not
		// the SrvLineItemFake held in the list.
		addLineItem(realLineItem, true, true);

		return realLineItem;
	}

	public void resetStruckStates() {
		struckLineItems.clear();
	}

	@Override
	protected void switchLineItemStruckState(LineItem li) {
		// Toggles: a struck ID is removed, an unstruck one is added.
		if (struckLineItems.contains(li.getLineItemId())) {
			struckLineItems.remove(li.getLineItemId());
		} else {
			struckLineItems.add(li.getLineItemId());
		}

		markDirty();
	}

	/**
	 * Searches real items first, then fake ones, removes the first entry with the ID and returns
	 * its lineItemIndex, or -1 if none matches; other indices are left with a gap.
	 */
	public int removeLineItemWithoutReIndexing(String lineItemId, boolean shouldMarkDirty) {
		int removedLineItemIndex = -1;

		if (removedLineItemIndex == -1) {
			for (Iterator<SrvLineItem> it = personalList.getItems().iterator(); it.hasNext();) {
				SrvLineItem lineItem = it.next();

				if (lineItem.getLineItemId().equals(lineItemId)) {
					removedLineItemIndex = lineItem.getLineItemIndex();
					it.remove();
					break;
				}
			}
		}

		if (removedLineItemIndex == -1) {
			for (Iterator<SrvLineItemFake> it = personalList.getFakeItems().iterator(); it.hasNext();) {
				SrvLineItemFake lineItem = it.next();

				if (lineItem.getLineItemId().equals(lineItemId)) {
					removedLineItemIndex = lineItem.getLineItemIndex();
					it.remove();
					break;
				}
			}
		}

		return removedLineItemIndex;
	}

	@Override
	protected boolean removeLineItem(String lineItemId, boolean shouldMarkDirty) {
		// Closes the gap left by the removal. Example: indices 0, 1, 2, 3 with 1 removed become 0,
		// 1, 2.
		int removedLineItemIndex = removeLineItemWithoutReIndexing(lineItemId, shouldMarkDirty);

		// is removed?
		if (removedLineItemIndex != -1) {
			for (SrvLineItem lineItem : personalList.getItems()) {
				if (lineItem.getLineItemIndex() >= removedLineItemIndex) {
					lineItem.setLineItemIndex(lineItem.getLineItemIndex() - 1);
				}
			}

			for (SrvLineItemFake lineItem : personalList.getFakeItems()) {
				if (lineItem.getLineItemIndex() >= removedLineItemIndex) {
					lineItem.setLineItemIndex(lineItem.getLineItemIndex() - 1);
				}
			}

			if (shouldMarkDirty) {
				markDirty();
			}

			return true;
		}

		return false;
	}

	@Override
	public void removeLineItems(List<String> lineItemIds) {
		boolean isDirty = false;
		for (String lineItemId : lineItemIds) {
			if (removeLineItem(lineItemId, false)) {
				isDirty = true;
			}
		}

		if (isDirty) {
			markDirty();
		}
	}

	public void moveLineItemsTo(PersonalList targetPersonalList, List<String> lineItemIds) {
		copyOrMoveLineItemsTo(targetPersonalList, lineItemIds, true, true);
	}

	// Replaces the backing list with a new one, keeping the current name.
	public void replaceRealLineItems(SrvPersonalList newPersonalList) {
		// Takes the name from the current backing list before it is replaced.
		String currentName = (personalList == null ? null : personalList.getName());

		// Ensure that if the name has been changed, it will be preserved
		personalList = newPersonalList;
		if (currentName != null) {
			personalList.setName(currentName);
		}

		// Drop the struck state of items that are no longer in the list
		for (Iterator<String> it = struckLineItems.iterator(); it.hasNext();) {
			// An ID stays struck only if some real or fake item in the new list still carries it.
			String itemId = it.next();
			boolean found = false;
			if (!found) {
				for (Iterator<SrvLineItem> ii = personalList.getItems().iterator(); ii.hasNext();) {
					SrvLineItem realLineItem = ii.next();
					if (realLineItem.getLineItemId().equals(itemId)) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				for (Iterator<SrvLineItemFake> ii = personalList.getFakeItems().iterator(); ii.hasNext();) {
					SrvLineItemFake fakeLineItem = ii.next();
					if (fakeLineItem.getLineItemId().equals(itemId)) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				it.remove();
			}
		}
	}

	List<String> copyLineItemsTo(PersonalList targetPersonalList, List<String> lineItemIds, boolean shouldMarkDirty) {
		return copyOrMoveLineItemsTo(targetPersonalList, lineItemIds, false, shouldMarkDirty);
	}

	/**
	 * Fake entries are skipped; only real items whose IDs are listed go to the basket, in
	 * backing-list order.
	 */
	void copyLineItemsTo(Basket targetBasket, List<String> lineItemIds, boolean shouldMarkDirty) {
		// Copy only the real items
		SrvLineItem lastRealLineItem = null;
		// First pass finds the last matching item so the second pass can pass true to the basket
		// for that item alone.
		for (SrvLineItem lineItem : personalList.getItems()) {
			if (lineItemIds.contains(lineItem.getLineItemId())) {
				lastRealLineItem = lineItem;
			}
		}

		for (SrvLineItem lineItem : personalList.getItems()) {
			if (lineItemIds.contains(lineItem.getLineItemId())) {
				targetBasket.addLineItem(lineItem, lineItem == lastRealLineItem);
			}
		}
	}

	/**
	 * Copies, or moves when shouldRemoveOriginal is set, each listed item into the target, looking
	 * in the real list first and then in the fake list. IDs found in neither list are skipped.
	 * Returns product IDs for real items and display names for fake ones, in the order of
	 * lineItemIds.
	 */
	protected final List<String> copyOrMoveLineItemsTo(PersonalList targetPersonalList, List<String> lineItemIds, boolean shouldRemoveOriginal, boolean shouldMarkDirty) {
		List<String> productUIDs = new ArrayList<String>();

		boolean targetIsDirty = false;
		boolean isDirty = false;
		for (String lineItemId : lineItemIds) {
			boolean found = false;
			if (!found) {
				for (SrvLineItem lineItem : personalList.getItems()) {
					if (lineItem.getLineItemId().equals(lineItemId)) {
						productUIDs.add(lineItem.getProductID());

						// The target's addLineItem merges the item into an existing entry or
						// appends it at its end, without marking the target dirty yet.
						targetPersonalList.addLineItem(lineItem, false, false);
						targetIsDirty = true;

						if (shouldRemoveOriginal) {
							// Removing inside the for-each is safe only because the loop breaks
							// right after, before the iterator advances.
							removeLineItem(lineItemId, false);
							struckLineItems.remove(lineItemId);
							isDirty = true;
						}

						found = true;
						break;
					}
				}
			}

			if (!found) {
				for (SrvLineItemFake lineItem : personalList.getFakeItems()) {
					if (lineItem.getLineItemId().equals(lineItemId)) {
						// Fake entries are converted to SrvLineItem and added as virtual, so they
						// stay fake in the target.
						productUIDs.add(lineItem.getDisplayName());

						targetPersonalList.addLineItem(LineItem.toLineItem(lineItem), true, false);
						targetIsDirty = true;

						if (shouldRemoveOriginal) {
							removeLineItem(lineItemId, false);
							struckLineItems.remove(lineItemId);
							isDirty = true;
						}

						break;
					}
				}
			}
		}

		// Each list is marked dirty at most once, and only when the caller asked for it.
		if (isDirty && shouldMarkDirty) {
			markDirty();
		}

		if (targetIsDirty && shouldMarkDirty) {
			targetPersonalList.markDirty();
		}

		return productUIDs;
	}

	/**
	 * Returns a freshly built, sorted list; the stored order is not changed.
	 */
	@Override
	public List<LineItem> sort(SortingMethod sortingMethod, Map<Integer, String> departmentsMap) {
		List<LineItem> lineItems = getLineItems();

		sortLineItems(sortingMethod, lineItems, departmentsMap);

		return lineItems;
	}

	/**
	 * Wraps only real items and does not consult the struck set.
	 */
	public List<LineItem> getRealProducts() {
		List<LineItem> realProductsList = new ArrayList<LineItem>();
		for (SrvLineItem lineItem : personalList.getItems()) {
			realProductsList.add(new LineItem(this, lineItem, false, false));
		}
		return realProductsList;
	}

	public void switchLineItems(int from, int to) {
		for (SrvLineItem lineItem : personalList.getItems()) {
			boolean found = false;

			// The found flag keeps an item just moved from from to to from being swapped straight
			// back by the next check. Example: from=1, to=3 turns the item at 1 into 3 and the
			// item at 3 into 1.
			if (lineItem.getLineItemIndex() == from) {
				lineItem.setLineItemIndex(to);
				found = true;
			}

			if (!found && lineItem.getLineItemIndex() == to) {
				lineItem.setLineItemIndex(from);
			}
		}

		for (SrvLineItemFake lineItem : personalList.getFakeItems()) {
			boolean found = false;

			if (lineItem.getLineItemIndex() == from) {
				lineItem.setLineItemIndex(to);
				found = true;
			}

			if (!found && lineItem.getLineItemIndex() == to) {
				lineItem.setLineItemIndex(from);
			}
		}

		// Marks dirty even when neither index matched any item.
		markDirty();
	}

	/**
	 * Merges into the first fake entry with the same display name and the unit code derived from
	 * the item's variant, or appends a converted copy; isNew reports which happened.
	 */
	private void addLineItemFakeOrQuantity(List<SrvLineItemFake> list, SrvLineItem li,
																				 boolean shouldMarkDirty, AtomicBoolean isNew) {
		for (SrvLineItemFake aLineItem : list) {
			if (aLineItem.getDisplayName().equals(li.getDisplayName()) &&
					aLineItem.getUnitCode().equals(String.valueOf(LineItem.getUnitCodeFromMapUnit(LineItem.getUnitSuffix(li.getVariantID()))))) {
				double quantity = ToolsClass.getQuantity(aLineItem.getQuantity() +
						li.getQuantity(), li.getVariantID());
				// The summed quantity is capped at PRODUCTS_LIMIT_QUANTITY before it is normalised
				// for the unit.
				if (quantity > Constants.PRODUCTS_LIMIT_QUANTITY) {
					quantity = Constants.PRODUCTS_LIMIT_QUANTITY;
				}
				aLineItem.setQuantity((double) ToolsClass.prepareRealQuantity((float) quantity, aLineItem.getUnitCode()));
				// An empty or null incoming comment keeps the existing comment.
				if (li.getComment() != null && li.getComment().length() > 0) {
					aLineItem.setComment(li.getComment());
				}
				if (shouldMarkDirty) {
					markDirty();
				}
				isNew.set(false);
				return;
			}
		}
		// No match, so the item is appended at the end of the list; addLineItem then gives it the
		// last index.
		SrvLineItemFake lineItemFake = LineItem.toLineItemFake(li);

		list.add(lineItemFake);

		if (shouldMarkDirty) {
			markDirty();
		}

		isNew.set(true);
	}
}
