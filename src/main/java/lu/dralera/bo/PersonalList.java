/*
 * Keeps a personal shopping list as two backing lists: the server items held in the wrapped
 * SrvPersonalList and local virtual items. lineItemInfos fixes the display order by pointing each
 * entry at one backing list and an index into it. Adds, removes, copies and moves update a backing
 * list and lineItemInfos together, shifting the stored indices of the same kind so each entry
 * still points at its item. Struck state is kept as a separate set of line item ids.
 * replaceRealLineItems swaps in a fresh server list and remaps the server entries by id, keeping
 * virtual entries and the local name.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;
import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.dralera.ToolsClass;

public class PersonalList extends AbstractPersonalList implements Serializable {
	private static final long serialVersionUID = -4929904346825330741L;

	/**
	 * Display-order entry: isServer picks the backing list (server items or virtualLineItems) and
	 * index is the position in that list; index changes when an earlier item of the same kind is
	 * removed or the server list is replaced.
	 */
	private static final class LineItemInfo implements Serializable {
		private static final long serialVersionUID = 6676106842868802017L;

		private final String lineItemId;
		private final boolean isServer;
		private int index;

		public LineItemInfo(String lineItemId, boolean isServer, int index) {
			this.lineItemId = lineItemId;
			this.isServer = isServer;
			this.index = index;
		}
	}

	/**
	 * Local items that exist only on this side; getLineItems flags them as virtual.
	 */
	private final List<SrvLineItem> virtualLineItems = new ArrayList<>();

	/**
	 * Ids of struck line items; an id is dropped when its item is removed or moved out.
	 */
	private final Set<String> struckLineItems = new HashSet<>();

	/**
	 * Display order of all line items, used by getLineItems and manual sorting, independent of the
	 * order inside the backing lists.
	 */
	private final List<LineItemInfo> lineItemInfos = new ArrayList<>();

	private SrvPersonalList personalList;

	/**
	 * Builds a placeholder category carrying NONE_CATEGORY_UID and the given display name; virtual
	 * items get this UID as their default category.
	 */
	public static SrvProductCategory computeNoneProductCategory(String name) {
		final SrvProductCategory none = new SrvProductCategory();
		none.setName(name);
		none.setUID(NONE_CATEGORY_UID);
		return none;
	}

	/**
	 * Creates one server entry per item, so the first display order matches the server order; for
	 * example, three items give entries with indices 0, 1 and 2.
	 */
	public PersonalList(SrvPersonalList personalList) {
		this.personalList = personalList;

		for (int i = 0; i < personalList.getItems().size(); i++) {
			lineItemInfos.add(new LineItemInfo(
					personalList.getItems().get(i).getLineItemId(), true, i));
		}
	}

	/**
	 * Starts a brand-new local list with ID 0, no items, a random UUID, and the current time as
	 * both the version and the formatted creation date.
	 */
	public PersonalList(String name) {
		this.personalList = new SrvPersonalList();
		this.personalList.setID(0);
		this.personalList.setItems(new ArrayList<SrvLineItem>());
		this.personalList.setName(name);
		this.personalList.setNumItems(0);
		this.personalList.setUID(UUID.randomUUID().toString());
		final Date now = new Date();
		this.personalList.setVersion(now);
		this.personalList.setCreationDate(ToolsClass.formatVeryLongDate(now));
	}

	/**
	 * Hands out the wrapped object itself, so changes made to its items bypass lineItemInfos.
	 */
	@Deprecated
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

	public void setName(String name) {
		this.personalList.setName(name);
	}

	/**
	 * Counts both backing lists, server and virtual.
	 */
	public int getLineItemsCount() {
		return personalList.getItems().size() + virtualLineItems.size();
	}

	/**
	 * Returns the live set, not a copy, so changes made by the caller change struck state
	 * directly.
	 */
	public Set<String> getStruckLineItemIds() {
		return struckLineItems;
	}

	/**
	 * Walks lineItemInfos in order and resolves each entry against its backing list, so the result
	 * follows display order; each LineItem takes its struck flag from the set and is virtual when
	 * its entry is not a server one.
	 */
	@Override
	public List<LineItem> getLineItems() {
		final List<LineItem> lineItems = new ArrayList<>();

		if (lineItemInfos != null) {
			for (LineItemInfo lineItemInfo : lineItemInfos) {
				List<SrvLineItem> from = lineItemInfo.isServer ? personalList
						.getItems() : virtualLineItems;

				final SrvLineItem lineItem = from.get(lineItemInfo.index);
				lineItems
						.add(new LineItem(this, lineItem, struckLineItems
								.contains(lineItem.getLineItemId()),
								!lineItemInfo.isServer));
			}
		}

		return lineItems;
	}

	public final boolean isEmpty() {
		return getLineItemsCount() <= 0;
	}

	/**
	 * Collects every id in display order and copies them all without touching this list; returns
	 * the product IDs of the copied items.
	 */
	List<String> copyItems(PersonalList personalListTo, boolean markDirty) {

		final List<String> allLineItems = new ArrayList<>();
		for (LineItem lineItem : getLineItems()) {
			allLineItems.add(lineItem.getLineItemId());
		}

		return copyOrMoveLineItemsTo(personalListTo, allLineItems, false,
				markDirty);
	}

	/**
	 * addLineItemOrQuantity reports through isNew whether a new entry was created; only then is a
	 * display entry appended, so adding an item that is already present adds no entry.
	 */
	@Override
	protected void addLineItem(SrvLineItem lineItem, boolean isVirtual,
			boolean markDirty) {
		List<SrvLineItem> to = isVirtual ? virtualLineItems : personalList
				.getItems();

		final AtomicBoolean isNew = new AtomicBoolean();
		addLineItemOrQuantity(to, lineItem, false, isNew);
		if (isNew.get()) {
			// New entries go after the last index used by the same kind of line item
			int index = 0;
			// Takes one past the highest index among entries of the same kind; for example, server
			// entries with indices 0, 2 and 1 give 3, and with no such entries the index stays 0.
			for (LineItemInfo li : lineItemInfos) {
				if (li.isServer == !isVirtual) {
					if (index <= li.index) {
						index = li.index + 1;
					}
				}
			}

			lineItemInfos.add(new LineItemInfo(lineItem.getLineItemId(),
					!isVirtual, index));
		}

		// copyOrMoveLineItemsTo passes false here and marks the target dirty once after all its
		// adds.
		if (markDirty) {
			markDirty();
		}
	}

	/**
	 * Adds a local item named valueName with quantity 1, the none category and the unity variant.
	 */
	SrvLineItem addVirtualLineItem(String valueName) {
		return addVirtualLineItemEdited(valueName, 1.0d, NONE_CATEGORY_UID, LineItem.UNITY_SUFFIX);
	}

	/**
	 * Fills every field of a fresh SrvLineItem with neutral defaults, uses the name as the product
	 * ID and a random UUID as the line item id, then adds it as virtual and marks the list dirty.
	 */
	private SrvLineItem addVirtualLineItemEdited(String valueName,
			Double quantity, String categoryUID, String variantId) {
		final SrvLineItem lineItem = new SrvLineItem();
		lineItem.setDisplayName(valueName);
		lineItem.setVariantID(variantId);
		lineItem.setQuantity((double) ToolsClass.prepareRealQuantity(quantity, variantId));
		lineItem.setPackaging("");
		lineItem.setAnyCategory(categoryUID);
		lineItem.setBrand("");
		lineItem.setComment("");
		lineItem.setDiscountNbPoints(0);
		lineItem.setDiscountPromo("");
		lineItem.setDiscountPromoPoint("");
		lineItem.setDiscountSpecialAction("");
		lineItem.setImageUrl("");
		lineItem.setIsAvailable(true);
		lineItem.setSubBrand("");
		lineItem.setProductID(valueName);
		lineItem.setLineItemId(UUID.randomUUID().toString());
		lineItem.setLineItemIndex(0);
		lineItem.setDiscountAmount(0d);
		lineItem.setLineItemPrice(0d);
		lineItem.setListPrice(0d);
		lineItem.setDepartmentID("0");

		addLineItem(lineItem, true, true);

		return lineItem;
	}

	public void resetStruckStates() {
		struckLineItems.clear();
	}

	/**
	 * Toggles the id in the struck set and always marks the list dirty.
	 */
	@Override
	protected void switchLineItemStruckState(LineItem lineItem) {
		if (struckLineItems.contains(lineItem.getLineItemId())) {
			struckLineItems.remove(lineItem.getLineItemId());
		} else {
			struckLineItems.add(lineItem.getLineItemId());
		}
		markDirty();
	}

	/**
	 * Removes the first entry with this id from both its backing list and lineItemInfos, unstrikes
	 * it, then shifts later entries of the same kind down by one; returns whether an entry was
	 * found.
	 */
	@Override
	protected boolean removeLineItem(String lineItemId, boolean markDirty) {
		boolean isDirty = false;

		Iterator<LineItemInfo> it = lineItemInfos.iterator();
		while (it.hasNext()) {
			LineItemInfo lineItemInfo = it.next();
			if (lineItemInfo.lineItemId.equals(lineItemId)) {
				(lineItemInfo.isServer ? personalList.getItems()
						: virtualLineItems).remove(lineItemInfo.index);

				it.remove();
				struckLineItems.remove(lineItemInfo.lineItemId);

				isDirty = true;

				// Example: removing the server item at index 1 when server entries hold 0, 1 and 2
				// leaves 0 and 1, matching the shortened backing list; virtual entries keep their
				// indices.
				for (LineItemInfo li : lineItemInfos) {
					if (li.isServer == lineItemInfo.isServer) {

						if (li.index >= lineItemInfo.index) {
							li.index--;
						}
					}
				}

				break;
			}
		}

		// Nothing is marked when the id was not found.
		if (isDirty) {
			if (markDirty) {
				markDirty();
			}
		}
		return isDirty;
	}

	@Override
	public void removeLineItems(List<String> lineItemIds) {
		boolean isDirty = false;

		for (String lineItemId : lineItemIds) {
			isDirty |= removeLineItem(lineItemId, false);
		}

		if (isDirty) {
			markDirty();
		}
	}

	/**
	 * Copies the listed items into the target, removes them here, and marks both lists dirty.
	 */
	public void moveLineItemsTo(PersonalList personalListTo,
			List<String> lineItemIds) {
		copyOrMoveLineItemsTo(personalListTo, lineItemIds, true, true);
	}

	/**
	 * Works out which old server items are gone and which new ones appeared, matching on both
	 * product ID and line item id; an item with the same id but a different product therefore
	 * counts as both removed and added.
	 */
	public void replaceRealLineItems(SrvPersonalList newPersonalList) {

		final List<String> removedLineItems = new ArrayList<>();

		for (SrvLineItem lineItem : personalList.getItems()) {
			boolean found = false;
			for (SrvLineItem item : newPersonalList.getItems()) {
				if (item.getProductID().equals(lineItem.getProductID())) {
					if (item.getLineItemId().equals(lineItem.getLineItemId())) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				removedLineItems.add(lineItem.getLineItemId());
			}
		}

		final List<String> addedRealLineItemIds = new ArrayList<>();

		for (SrvLineItem item : newPersonalList.getItems()) {
			boolean found = false;
			for (SrvLineItem formerItem : personalList.getItems()) {
				if (item.getProductID().equals(formerItem.getProductID())) {
					if (item.getLineItemId().equals(
							formerItem.getLineItemId())) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				addedRealLineItemIds.add(item.getLineItemId());
			}
		}

		// Drops the entries of vanished server items and shifts same-kind indices as
		// removeLineItem does, while the old server list is still in place.
		Iterator<LineItemInfo> it = lineItemInfos.iterator();
		while (it.hasNext()) {
			LineItemInfo lineItemInfo = it.next();
			if (lineItemInfo.isServer) {
				if (removedLineItems.contains(lineItemInfo.lineItemId)) {
					it.remove();
					struckLineItems.remove(lineItemInfo.lineItemId);

					for (LineItemInfo li : lineItemInfos) {
						if (li.isServer == lineItemInfo.isServer) {
							if (li.index >= lineItemInfo.index) {
								li.index--;
							}
						}
					}
				}
			}
		}

		// Keep the local name of the list
		final String name = personalList == null ? null : this.personalList
				.getName();
		personalList = newPersonalList;
		if (name != null) {
			personalList.setName(name);
		}

		// Re-points each surviving server entry at the position of its id in the new list;
		// positions that no entry claims are collected as free, in ascending order.
		final List<Integer> freeLocalIndexList = new ArrayList<>();

		for (int i = 0; i < personalList.getItems().size(); i++) {
			Boolean hasBeenFound = false;

			for (LineItemInfo lineItemInfo : lineItemInfos) {
				if (lineItemInfo.isServer) {
					if (lineItemInfo.lineItemId.equals(personalList.getItems()
							.get(i).getLineItemId())) {

						lineItemInfo.index = i;
						hasBeenFound = true;
						break;
					}
				}
			}
			if (!hasBeenFound)
				freeLocalIndexList.add(i);
		}

		// Counts server entries after the removals, including any not matched above.
		Integer realLineItemsCount = 0;
		for (LineItemInfo lineItemInfo : lineItemInfos) {
			if (lineItemInfo.isServer) {
				realLineItemsCount++;
			}
		}

		// Added ids take free positions first, then positions counting up from the server entry
		// count; for example, with 3 server entries and no free position, two added ids get
		// indices 3 and 4.
		Integer indexLeft = 0;
		for (String realLineItemId : addedRealLineItemIds) {
			if (freeLocalIndexList.size() > 0) {
				lineItemInfos.add(new LineItemInfo(realLineItemId, true,
						freeLocalIndexList.get(0)));

				freeLocalIndexList.remove(0);
			} else {
				lineItemInfos.add(new LineItemInfo(realLineItemId, true,
						indexLeft + realLineItemsCount));
				indexLeft++;
			}
		}

		// Items marked unavailable get their quantity reset to 1, adjusted for their variant.
		for (SrvLineItem lineItem : personalList.getItems()) {
			if (!lineItem.getIsAvailable()) {
				lineItem.setQuantity((double) ToolsClass.prepareRealQuantity(1.0D,
						lineItem.getVariantID()));
			}
		}
	}

	List<String> copyLineItemsTo(PersonalList personalListTo,
			List<String> lineItemIds, boolean markDirty) {
		return copyOrMoveLineItemsTo(personalListTo, lineItemIds, false,
				markDirty);
	}

	/**
	 * Copies only server items, in server-list order rather than display order, and marks the
	 * basket dirty once if anything was copied and markDirty is set.
	 */
	void copyLineItemsTo(Basket basket, List<String> lineItemIds,
			boolean markDirty) {
		boolean isDirty = false;
		final Iterator<SrvLineItem> it = personalList.getItems().iterator();

		while (it.hasNext()) {
			final SrvLineItem lineItem = it.next();

			final boolean copy = lineItemIds.contains(lineItem.getLineItemId());
			if (copy) {
				basket.addLineItem(lineItem, false);
				isDirty = true;
			}
		}

		if (isDirty && markDirty) {
			basket.markDirty();
		}
	}

	/**
	 * Walks entries in display order and handles each requested id once, since the id is taken out
	 * of the set. Each item is added to the target with its virtual flag kept, and its product ID
	 * is collected. With delete set, the item is also removed here with the same index shift as
	 * removeLineItem. Ids not present are ignored.
	 */
	@SuppressWarnings("boxing")
	protected final List<String> copyOrMoveLineItemsTo(
			PersonalList personalListTo, List<String> lineItemIds,
			boolean delete, boolean markDirty) {

		final List<String> productUIDs = new ArrayList<>();

		boolean isDirtyTo = false;
		boolean isDirty = false;

		final HashSet<String> lineItemIdFroms = new HashSet<>(lineItemIds);

		List<SrvLineItem> froms;
		Iterator<LineItemInfo> it = lineItemInfos.iterator();

		while (it.hasNext()) {
			LineItemInfo lineItemInfo = it.next();

			if (lineItemIdFroms.contains(lineItemInfo.lineItemId)) {
				lineItemIdFroms.remove(lineItemInfo.lineItemId);

				froms = lineItemInfo.isServer ? personalList.getItems()
						: virtualLineItems;
				final SrvLineItem lineItem = froms.get(lineItemInfo.index);

				personalListTo.addLineItem(lineItem, !lineItemInfo.isServer,
						false);
				productUIDs.add(lineItem.getProductID());
				isDirtyTo = true;

				if (delete) {
					froms.remove(lineItemInfo.index);

					it.remove();
					struckLineItems.remove(lineItemInfo.lineItemId);

					isDirty = true;

					for (LineItemInfo li : lineItemInfos) {
						if (li.isServer == lineItemInfo.isServer) {

							if (li.index >= lineItemInfo.index) {
								li.index--;
							}
						}
					}
				}
			}
		}

		// Each side is marked only if it changed and markDirty is true.
		if (isDirty && markDirty) {
			markDirty();
		}

		if (isDirtyTo && markDirty) {
			personalListTo.markDirty();
		}

		return productUIDs;
	}

	/**
	 * Manual keeps display order. Any other method sorts a merged copy of server and virtual items
	 * through sortSrvLineItems, then recovers each item's virtual flag by searching
	 * virtualLineItems for its id. Both backing lists and lineItemInfos stay unchanged.
	 */
	@Override
	public List<LineItem> sort(SortingMethod method,
			Map<Integer, String> availableDepartments) {

		final List<LineItem> lineItems;

		if (method == SortingMethod.Manual) {
			lineItems = getLineItems();
		} else {
			final List<SrvLineItem> srvLineItems = new ArrayList<>();
			srvLineItems.addAll(personalList.getItems());
			srvLineItems.addAll(virtualLineItems);

			AbstractPersonalList.sortSrvLineItems(method, srvLineItems,
					availableDepartments);
			lineItems = new ArrayList<>();

			for (SrvLineItem lineItem : srvLineItems) {
				boolean isVirtual = false;
				for (SrvLineItem virtualLineItem : virtualLineItems) {
					if (virtualLineItem.getLineItemId().equals(
							lineItem.getLineItemId())) {
						isVirtual = true;
						break;
					}
				}
				lineItems.add(new LineItem(this, lineItem, struckLineItems
						.contains(lineItem.getLineItemId()), isVirtual));
			}
		}

		return lineItems;
	}

	/**
	 * Lists server items in server order, each reported as not struck and not virtual whatever the
	 * struck set holds.
	 */
	public List<LineItem> getRealProducts() {
		final List<LineItem> realProducts = new ArrayList<>();
		for (SrvLineItem p : personalList.Items) {
			realProducts.add(new LineItem(this, p, false, false));
		}
		return realProducts;
	}

	/**
	 * Swaps two display positions; the backing lists and stored indices stay as they are, so only
	 * the shown order changes.
	 */
	public void switchLineItems(int from, int to) {
		LineItemInfo fromInfo = lineItemInfos.get(from);
		LineItemInfo toInfo = lineItemInfos.get(to);

		lineItemInfos.set(from, toInfo);
		lineItemInfos.set(to, fromInfo);
		markDirty();
	}
}
