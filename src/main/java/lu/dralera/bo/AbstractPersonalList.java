package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvProductCategory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.dralera.Constants;
import lu.dralera.ToolsClass;

/**
 * Common base for personal lists such as the basket. Changes are reported through the listener,
 * and the unsaved flag is kept separately.
 */
abstract public class AbstractPersonalList implements Serializable
{

	public static interface OnDirtyListener
	{
		void onDirty(AbstractPersonalList personalList);
	}

	/**
	 * Define the way to sort the list lines.
	 */
	public static enum SortingMethod
	{
		Alphabetically, Manual, ByDepartment;
	}

	/**
	 * Fallback category used when no matching top category is found.
	 */
	public static final String NONE_CATEGORY_UID = "W99";

	private static final long serialVersionUID = 3188478869988225489L;

	/**
	 * Extracts the top category UID from the category UID.
	 * 
	 * @param anyCategory
	 *            the category UID; can be null or whatever
	 * @return either {@code null}, or a three characters string
	 */
	public static String extractTopCategoryUID(String anyCategory)
	{
		// For example "w12abc" gives "W12". Inputs shorter than three characters give null.
		return ((anyCategory == null) || (anyCategory.length() < 3)) ? null : anyCategory.substring(0, 3)
				.toUpperCase(Locale.getDefault());
	}

	/**
	 * Extracts the best UID for the top category of the given one.
	 * 
	 * @param anyCategory
	 *            the category UID; can be null or whatever
	 * @param topCategories
	 *            the list of all the top categories {@code Never NULL}
	 * @return {@code Never null}
	 */
	public static String extractTopCategoryUID(String anyCategory, Map<String, SrvProductCategory> topCategories)
	{
		final String topCategoryUID = extractTopCategoryUID(anyCategory);
		// When the prefix is unknown it falls back to NONE_CATEGORY_UID, so the map must contain
		// that key or this throws.
		return (topCategories.get(topCategoryUID) != null) ? topCategories.get(topCategoryUID).getUID() : topCategories.get(
				AbstractPersonalList.NONE_CATEGORY_UID).getUID();
	}

	private boolean unsaved;

	/**
	 * The listener is transient, so it is null after deserialisation and must be set again.
	 */
	private transient OnDirtyListener onDirtyListener;

	/**
	 * Indicates whether the list is flagged as unsaved.
	 */
	public boolean isUnsaved()
	{
		return unsaved;
	}

	/**
	 * Sets whether the list is flagged as unsaved.
	 */
	public void setUnsaved(boolean value)
	{
		unsaved = value;
	}

	public final OnDirtyListener getOnDirtyListener()
	{
		return onDirtyListener;
	}

	public final void setOnDirtyListener(OnDirtyListener onDirtyListener)
	{
		this.onDirtyListener = onDirtyListener;
	}

	protected final void markDirty()
	{
		if (this.onDirtyListener != null)
		{
			this.onDirtyListener.onDirty(this);
		}
	}

	public abstract Integer getID();

	public abstract String getUID();

	public abstract Date getVersion();

	public abstract String getVersionTag();

	public abstract String getCreationDate();

	public abstract String getName();

	public abstract List<LineItem> getLineItems();

	protected abstract void addLineItem(SrvLineItem serviceLineItem, boolean isVirtual, boolean markDirty);

	protected abstract boolean removeLineItem(String lineItemId, boolean markDirty);

	protected abstract void switchLineItemStruckState(LineItem lineItem);

	public abstract void removeLineItems(List<String> lineItemId);

	/**
	 * Generates a sorted list of {@link LineItem}.
	 * 
	 * <p>
	 * This methods do not perform any modification of the underlying list or its content.
	 * </p>
	 * 
	 * @param sortingMethod
	 *            the sorting method to use
	 * @param departments
	 *            a map for the departments; can be null
	 * @return the sorted line items
	 */
	public abstract List<LineItem> sort(SortingMethod sortingMethod, Map<Integer, String> departments);

	/**
	 * Retrieves a line item based on its line item UID.
	 */
	final public LineItem getLineItemByLineItemId(String lineItemId)
	{
		LineItem found = null;
		List<LineItem> lineItems = this.getLineItems();
		for (LineItem aLineItem : lineItems)
		{
			// Matches the first item only, and a line item with a null id throws.
			if (aLineItem.getLineItemId().equals(lineItemId))
			{
				found = aLineItem;
				break;
			}
		}
		return found;
	}

	/**
	 * Retrieves a line item based on its product UID.
	 */
	final public LineItem getLineItemByProductUID(String productUID)
	{
		LineItem found = null;
		List<LineItem> lineItems = this.getLineItems();
		for (LineItem aLineItem : lineItems)
		{
			// A line item with a null product ID throws.
			if (aLineItem.getProductID().equals(productUID))
			{
				found = aLineItem;
				break;
			}
		}
		return found;
	}

	/**
	 * Sorts the passed list.
	 */
	public static void sortSrvLineItems(final SortingMethod sortingMethod, List<SrvLineItem> duplicatedLineItems,
			final Map<Integer, String> departmentsMap)
	{
		// Manual order leaves the list as given. The sort happens in place on the caller's list.
		if (sortingMethod != SortingMethod.Manual)
		{
			// alphabetical or by department sort
			Collections.sort(duplicatedLineItems, new Comparator<SrvLineItem>()
			{
				public int compare(SrvLineItem object1, SrvLineItem object2)
				{
					int compared = 0;
					Collator collator = Collator.getInstance();
					collator.setStrength(Collator.PRIMARY);
					switch (sortingMethod)
					{
					case ByDepartment:
						if (departmentsMap != null)
						{
							String dep1 = object1.getDepartmentID();
							// An empty or null department is treated as "0". A non-numeric ID
							// throws NumberFormatException.
							dep1 = (dep1 == null || dep1.length() == 0) ? "0" : dep1;
							String dep2 = object2.getDepartmentID();
							dep2 = (dep2 == null || dep2.length() == 0) ? "0" : dep2;

							// A department missing from the map gives a null name, and the
							// collator then throws.
							String departmentName1 = departmentsMap.get(new Integer(dep1));
							String departmentName2 = departmentsMap.get(new Integer(dep2));
							compared = collator.compare(departmentName1, departmentName2);
						}
						// With a null map every pair compares equal, so the stable sort keeps the
						// input order.
						break;
					default:
						compared = collator.compare(object1.getDisplayName(), object2.getDisplayName());
					}
					return compared;
				}
			});
		}
	}

	/**
	 * Adds the line item to the list, or increases the quantity of the matching line item already in it.
	 * 
	 * @param lineItems
	 *            the line items container in which to add (can be empty)
	 * @param lineItem
	 *            the line item to add (not null)
	 * @param announceLineItemAddition
	 *            {@code false} enables to add the product without advertising that it has been added. {@code true} is
	 *            the classical way
	 * @param newLineItem
	 *            {@code true} indicates that the line item has actually been added
	 * @return the added line item (not {@code null}). If it already exists in the list, returns the existing one
	 */
	protected final SrvLineItem addLineItemOrQuantity(List<SrvLineItem> lineItems, SrvLineItem lineItem,
			boolean announceLineItemAddition, AtomicBoolean newLineItem)
	{
		for (SrvLineItem aLineItem : lineItems)
		{
			// Line items match on the product ID, or on the display name when the product ID is empty
			
			if (((aLineItem.getProductID().equals(lineItem.getProductID())) && (lineItem.getProductID().length() > 0))
					|| ((lineItem.getProductID().length() <= 0) && (aLineItem.getDisplayName().equals(lineItem
							.getDisplayName()))))
			{
				// The product to add is already in the list, increase the quantity
				if (aLineItem.getVariantID().equals(lineItem.getVariantID()))
				{
					// Merged quantities are capped at PRODUCTS_LIMIT_QUANTITY before they are
					// normalised for the variant.
					double totalQuantity = ToolsClass.getQuantity(aLineItem.getQuantity() + lineItem.getQuantity(),
							lineItem.getVariantID());
					if (totalQuantity > Constants.PRODUCTS_LIMIT_QUANTITY)
					{
						totalQuantity = Constants.PRODUCTS_LIMIT_QUANTITY;
					}
					aLineItem.setQuantity((double) ToolsClass.prepareRealQuantity((float) totalQuantity, aLineItem.getVariantID()));
					// An empty comment does not erase the existing one.
					if (lineItem.getComment() != null && lineItem.getComment().length() > 0)
					{
						aLineItem.setComment(lineItem.getComment());
					}
					if (announceLineItemAddition)
					{
						this.markDirty();
					}
					newLineItem.set(false);
					return aLineItem;
				}

			}
		}

		// The item is copied so that later edits to the caller's item do not change the list.
		SrvLineItem newLineItemInstance = generateSrvLineItemDeepCopy(lineItem);
		// the line item does not exist or it is not of the same type
		lineItems.add(newLineItemInstance);
		if (announceLineItemAddition)
		{
			this.markDirty();
		}
		newLineItem.set(true);
		return newLineItemInstance;

	}

	
	/**
	 * Generate a deep copy of the Service Line Item
	 * @param lineItem : Line item which will be copied
	 * @return the new object
	 */
	protected SrvLineItem generateSrvLineItemDeepCopy(SrvLineItem lineItem)
	{
		SrvLineItem newLineItemInstance = new SrvLineItem();
		newLineItemInstance.setAnyCategory(lineItem.getAnyCategory());
		newLineItemInstance.setBrand(lineItem.getBrand());
		newLineItemInstance.setComment(lineItem.getComment());
		newLineItemInstance.setDiscountAmount(lineItem.getDiscountAmount());
		newLineItemInstance.setDiscountNbPoints(lineItem.getDiscountNbPoints());
		newLineItemInstance.setDiscountPromo(lineItem.getDiscountPromo());
		newLineItemInstance.setDiscountPromoPoint(lineItem.getDiscountPromoPoint());
		newLineItemInstance.setDiscountSpecialAction(lineItem.getDiscountSpecialAction());
		newLineItemInstance.setDisplayName(lineItem.getDisplayName());
		newLineItemInstance.setImageUrl(lineItem.getImageUrl());
		newLineItemInstance.setIsAvailable(lineItem.getIsAvailable());
		newLineItemInstance.setIsActive(lineItem.getIsActive());
		newLineItemInstance.setLineItemId(lineItem.getLineItemId());
		newLineItemInstance.setLineItemIndex(lineItem.getLineItemIndex());
		newLineItemInstance.setLineItemPrice(lineItem.getLineItemPrice());
		newLineItemInstance.setListPrice(lineItem.getListPrice());
		newLineItemInstance.setPackaging(lineItem.getPackaging());
		newLineItemInstance.setProductID(lineItem.getProductID());
		newLineItemInstance.setQuantity(lineItem.getQuantity());
		newLineItemInstance.setSubBrand(lineItem.getSubBrand());
		newLineItemInstance.setVariantID(lineItem.getVariantID());
		newLineItemInstance.setDepartmentID(lineItem.getDepartmentID());
		return newLineItemInstance;
		
	}
	
	/**
	 * Return the product category matching the given category id, or the none category
	 * @param lineItemCategoryId : the category id found into the line item
	 * @param topCategoriesMap : the map of the top category
	 * @return the category which is managed by the application
	 */
	protected static SrvProductCategory getProductCategory(String lineItemCategoryId, Map<String, SrvProductCategory> topCategoriesMap)
	{
		// The map must contain NONE_CATEGORY_UID, or an unknown id returns null.
		return (topCategoriesMap.get(lineItemCategoryId) != null) ? topCategoriesMap.get(lineItemCategoryId)
				: topCategoriesMap.get(NONE_CATEGORY_UID);
	}
}
