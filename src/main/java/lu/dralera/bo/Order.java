/*
 * Presents one SrvOrder as a personal list named "@@Order@@", taking its identity, version and
 * dates directly from the order. The order's own SrvLineItem list is the only storage: reads wrap
 * each item in a new LineItem, and adds, removals and sorting act on that list. Copy methods push
 * items into another list or basket and mark the destination dirty at most once per call. Struck
 * state is not kept, since wrappers are rebuilt with isStruck false on each read.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Order extends AbstractPersonalList {
    
    private static final long serialVersionUID = 4526719324426910963L;

    public static final String ORDER_PERSONAL_LIST_NAME = "@@Order@@";
    
    /**
     * Its item list is read and changed in place by every item method below.
     */
    private final SrvOrder order;
    private final String storeUID;
    
    public Order( final SrvOrder order, final String storeUID )
    {
        this.order = order;
        this.storeUID = storeUID;
    }
    
    public SrvOrder getOrder() {
        return order;
    }

    public String getStoreUID() {
        return storeUID;
    }
    
    @Override
    public final String getCreationDate()
    {
        return order.getCreatedDate();
    }
    
    @Override
    public final Integer getID()
    {
        return order.getID();
    }
    
    @Override
    public final String getName()
    {
        return ORDER_PERSONAL_LIST_NAME;
    }
    
    @Override
    public final String getUID()
    {
        return order.getUID();
    }
    
    @Override
    public final Date getVersion()
    {
        return order.getVersion();
    }
    
    @Override
    public final String getVersionTag()
    {
        return order.getVersionTag();
    }
    
    public final Integer getNumItems() {
    		return order.getItems().size();
    }
   
    /**
     * Builds fresh wrappers on every call, never struck and never virtual, so state set on an
     * earlier wrapper is not seen here.
     */
    public List< LineItem > getLineItems()
    {
        final List< LineItem > liList = new ArrayList< LineItem >();
        for( final SrvLineItem li : order.getItems() )
        {
            liList.add( new LineItem( this, li, false ) );
        }
        return liList;
    }
    
    /**
     * The virtual flag is not stored.
     */
    protected void addLineItem( final SrvLineItem item, final boolean isVirtual, final boolean markDirty ) {
        // Delegates to the inherited addLineItemOrQuantity on the order's item list, passing
        // markDirty through.
        final AtomicBoolean isNew = new AtomicBoolean();
        addLineItemOrQuantity(order.getItems(), item, markDirty, isNew);
    }

    /**
     * Each item is added to dest without marking, and its product ID (not its line item ID) is
     * recorded; dest is marked dirty once afterwards, and only when the order had at least one
     * item.
     */
    public List<String> copyItems(final AbstractPersonalList dest) {
      final List<String> addedLineItemIdList = new ArrayList<String>();
      for(final SrvLineItem lineItem : order.getItems()) {
        dest.addLineItem(lineItem, false, false);
        addedLineItemIdList.add(lineItem.getProductID());
      }
      if(order.getItems().size() >= 1){
        dest.markDirty();
      }
      return addedLineItemIdList;
    }

    /**
     * Removes the first item whose line item ID matches. The break right after remove stops the
     * for-each before its iterator advances over the changed list.
     */
    protected boolean removeLineItem( final String lineItemId, final boolean markDirty )
    {
        boolean removed = false;
        for( final SrvLineItem li : order.getItems() )
        {
            if( li.getLineItemId().equals( lineItemId ) )
            {
                order.getItems().remove( li );
                removed = true;
                if( markDirty )
                {
                    markDirty();
                }
                break;
            }
        }
        return removed;
    }
    
    /**
     * Passes false for each removal so the list is marked dirty once at most, and only when at
     * least one ID matched.
     */
    public void removeLineItems( final List< String > lineItemList )
    {
        boolean isDirty = false;
        for( final String liID : lineItemList )
        {
            if( removeLineItem( liID, false ) )
            {
                isDirty = true;
            }
        }
        if( isDirty )
        {
            markDirty();
        }
    }
    
    /**
     * The static helper is given the order's own item list, and the wrappers are built from that
     * list afterwards, so they follow the order it leaves behind.
     */
    public List< LineItem > sort( final SortingMethod method, final Map< Integer, String> departmentsMap )
    {
    		AbstractPersonalList.sortSrvLineItems( method, order.getItems(), departmentsMap );
        final List< LineItem > lilist = new ArrayList< LineItem >();
        for( final SrvLineItem li : order.getItems() )
        {
            lilist.add( new LineItem( this, li, false ) );
        }
        return lilist;
    }
    
    /**
     * Left empty, so switching a wrapper's struck state is not recorded in the order.
     */
    @Override
    protected void switchLineItemStruckState( final LineItem li )
    {
    }

	/**
	 * Iterates over all of the order's items, adding each to destPList without marking and
	 * recording product IDs. The destination is marked dirty once, only when markDirty is true and
	 * the order had items.
	 */
	public List<String> copyLineItemsTo( AbstractPersonalList destPList, List<String> lineItemIds, boolean markDirty ) 
	{
        final List<String> addedLineItemIdList = new ArrayList<String>();
        boolean sourceIsDirty = false;
        boolean destIsDirty = false;
		Iterator<SrvLineItem> iter = this.getOrder().getItems().iterator();
		while(iter.hasNext()){
			final SrvLineItem lineItem = iter.next();
			destPList.addLineItem(lineItem, false, false);
			addedLineItemIdList.add(lineItem.getProductID());
			destIsDirty = true;
		}
        if(sourceIsDirty && markDirty){ 
          markDirty();
        }
        if(destIsDirty && markDirty){
          destPList.markDirty();
        }
		return addedLineItemIdList;
	}

	/**
	 * Copies only items whose line item ID is in lineItemIds. The basket is marked dirty once, and
	 * only if markDirty is true and something was copied.
	 */
	public void copyLineItemsTo( Basket basket, List<String> lineItemIds, boolean markDirty ) 
	{
        boolean basketIsDirty = false;
		// Membership is checked with List.contains on the ID list for each item, so an ID with no
		// matching item is skipped silently.
		for(final SrvLineItem lineItem : this.getOrder().getItems()){
			if(lineItemIds.contains(lineItem.getLineItemId())){
				basket.addLineItem( lineItem, false );
				basketIsDirty = true;
			}
		}
        if(basketIsDirty && markDirty){ 
          basket.markDirty();
        }
	}
}
