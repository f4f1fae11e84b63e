/*
 * Wraps one shopping-list entry backed by either a full SrvLineItem or a lighter SrvLineItemFake,
 * and lets callers read and edit both the same way. Each getter uses whichever backing object is
 * present and falls back to fixed defaults for fields the fake form lacks. Units are suffix
 * strings such as "-CL" on the full form and numeric codes such as "9" on the fake form; the
 * static map and helpers convert between them, and toLineItemFake/toLineItem copy whole items
 * across. Edits through set() reach the backing object, can re-seat the item in a v2 PersonalList,
 * and then mark the owning list dirty.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItemFake;

import java.util.HashMap;
import java.util.Map;

public final class LineItem
{
  /**
   * Unit suffixes that end a variant ID; getUnitSuffix detects them with endsWith, so a variant
   * such as "ABC-BOT" carries the bottle unit.
   */
  public static final String BAG_SUFFIX = "-BAG";
  public static final String BOX_SUFFIX = "-BOX";
  public static final String BOTTLE_SUFFIX = "-BOT";
  public static final String PAQUET_SUFFIX = "-PAQ";
  public static final String POT_SUFFIX = "-POT";
  public static final String UNITY_SUFFIX = "-U";
  public static final String G_SUFFIX = "-G";
  public static final String DAG_SUFFIX = "-DAG";
  public static final String ML_SUFFIX = "-ML";
  public static final String CL_SUFFIX = "-CL";
  public static final String L_SUFFIX = "-L";
  
  /**
   * Built once when the class loads; numeric unit codes 0 to 10 map to suffixes, and the fake item
   * form stores the key as a string.
   */
  public static final Map< Integer, String > MAP_UNIT_SUFFIX = createMapUnitSuffix();
  
  /**
   * Returns a new mutable HashMap on each call, so callers that use this method instead of
   * MAP_UNIT_SUFFIX get their own copy.
   */
  public static final Map<Integer, String> createMapUnitSuffix()
  {
    final Map<Integer, String> map = new HashMap<Integer, String>();
    map.put( 0, BOX_SUFFIX ); // Box
    map.put( 1, BOTTLE_SUFFIX ); //Bottle
    map.put( 2, PAQUET_SUFFIX ); // Paquet
    map.put( 3, UNITY_SUFFIX ); // Unity
    map.put( 4, POT_SUFFIX ); // Pot
    map.put( 5, BAG_SUFFIX ); // Bag
    map.put( 6, G_SUFFIX ); // Gramme
    map.put( 7, DAG_SUFFIX ); // 10 Grammes
    map.put( 8, ML_SUFFIX ); // Millilitre
    map.put( 9, CL_SUFFIX ); // Centilitre
    map.put( 10, L_SUFFIX ); // Litre
    return map;
  }
  
  /**
   * Reverse lookup by a linear scan of the map's entries, for example "-BOT" gives 1; any string
   * that is not one of the eleven suffixes, including null, gives 3, the unity code.
   */
  public static final int getUnitCodeFromMapUnit(final String val)
  {
    for(final Map.Entry< Integer, String > entry: MAP_UNIT_SUFFIX.entrySet())
    {
      if(entry.getValue().equals(val))
      {
        return entry.getKey();
      }
    }
    return 3; // Unity by default
  }
  
  /**
   * Requires a non-null string. Each branch returns the constant itself rather than a slice of the
   * input, so "milk-CL" yields CL_SUFFIX; a string with no known suffix falls to UNITY_SUFFIX.
   */
  public static String getUnitSuffix(final String str)
  {
    if(str.endsWith(BOX_SUFFIX))
    {
      return BOX_SUFFIX;
    }
    else if(str.endsWith(BOTTLE_SUFFIX))
    {
      return BOTTLE_SUFFIX;
    }
    else if(str.endsWith(PAQUET_SUFFIX))
    {
      return PAQUET_SUFFIX;
    }
    else if(str.endsWith(POT_SUFFIX))
    {
      return POT_SUFFIX;
    }
    else if(str.endsWith(BAG_SUFFIX))
    {
      return BAG_SUFFIX;
    }
    else if(str.endsWith(G_SUFFIX))
    {
      return G_SUFFIX;
    }
    else if(str.endsWith(DAG_SUFFIX))
    {
      return DAG_SUFFIX;
    }
    else if(str.endsWith(ML_SUFFIX))
    {
      return ML_SUFFIX;
    }
    else if(str.endsWith(CL_SUFFIX))
    {
      return CL_SUFFIX;
    }
    else if(str.endsWith(L_SUFFIX))
    {
      return L_SUFFIX;
    }
    else
    {
      return UNITY_SUFFIX;
    }
  }
  
  /**
   * Fields the fake form has no room for (brand, prices, discounts, image, availability) are
   * dropped. The unit is derived from the variant ID, for example "XYZ-ML" becomes suffix "-ML",
   * then code 8, then "8"; the unit label is set to an empty string.
   */
  public static SrvLineItemFake toLineItemFake(final SrvLineItem item) {
    final SrvLineItemFake result = new SrvLineItemFake();
    result.setCategoryID(item.getAnyCategory());
    result.setComment(item.getComment());
    result.setDisplayName(item.getDisplayName());
    result.setLineItemId(item.getLineItemId());
    result.setQuantity(item.getQuantity());
    result.setUnitCode(String.valueOf(getUnitCodeFromMapUnit(getUnitSuffix(item.getVariantID()))));
    result.setDepartmentID(item.getDepartmentID());
    result.setUnitLabel("");
    return result;
  }
  
  /**
   * The reverse of toLineItemFake, filling every field the fake lacks with neutral values: empty
   * strings, zero prices and points, and available and active set to true. The product ID is taken
   * from the display name. The unit code must parse as an int or Integer.parseInt throws; a code
   * outside 0 to 10 leaves the variant ID null, while "9" gives "-CL".
   */
  public static SrvLineItem toLineItem(final SrvLineItemFake item){
    
    final SrvLineItem result = new SrvLineItem();
    result.setAnyCategory(item.getCategoryID());
    result.setComment(item.getComment());
    result.setDisplayName(item.getDisplayName());
    result.setLineItemId(item.getLineItemId());
    result.setLineItemIndex(item.getLineItemIndex());
    result.setQuantity(item.getQuantity());
    result.setPackaging(item.getUnitCode());
    result.setVariantID(MAP_UNIT_SUFFIX.get(Integer.parseInt(item.getUnitCode())));
    result.setBrand("");
    result.setSubBrand("");
    result.setImageUrl("");
    result.setIsAvailable(true);
    result.setIsActive(true);
    result.setProductID(item.getDisplayName());
    result.setDiscountNbPoints(0);
    result.setDiscountPromo("");
    result.setDiscountPromoPoint("");
    result.setDiscountSpecialAction("");
    result.setDiscountAmount(0D);
    result.setLineItemPrice(0D);
    result.setListPrice(0D);
    result.setDepartmentID(item.getDepartmentID());
    
    return result;
  }
  
  
  /**
   * Exactly one of lineItem and lineItemFake is set by the constructors; every accessor checks
   * lineItem first and otherwise uses the fake.
   */
  private final SrvLineItem lineItem;
  
  private final SrvLineItemFake lineItemFake;
  
  /**
   * The only mutable field of the wrapper; changed only by switchStruckState.
   */
  private boolean isStruck;
  
  private final AbstractPersonalList personalList;
  
  /**
   * Fake-backed items are always virtual; full items are virtual only when the four-argument
   * constructor asks for it.
   */
  public final boolean isVirtual;
  
  public LineItem( final AbstractPersonalList plist, final SrvLineItem item, final boolean isStruck )
  {
    this(plist, item, isStruck, false);
  }
  
  public LineItem( final AbstractPersonalList plist, final SrvLineItem item, final boolean isStruck, final boolean isVirtual )
  {
    this.personalList = plist;
    this.lineItem = item;
    this.lineItemFake = null;
    this.isStruck = isStruck;
    this.isVirtual = isVirtual;
  }
  
  /**
   * Fake-backed wrapper: isVirtual is forced to true whatever the caller intends.
   */
  public LineItem( final AbstractPersonalList plist, final SrvLineItemFake item, final boolean isStruck )
  {
    personalList = plist;
    lineItem = null;
    this.lineItemFake = item;
    this.isStruck = isStruck;
    isVirtual = true;
  }
  
  public final String getAnyCategory()
  {
    return lineItem != null ? lineItem.getAnyCategory() : lineItemFake.getCategoryID();
  }
  
  public final String getBrand()
  {
    return lineItem != null ? lineItem.getBrand() : "";
  }
  
  public final String getComment()
  {
    return lineItem != null ? lineItem.getComment() : lineItemFake.getComment();
  }
  
  /**
   * The discount getters check the public fields directly and map both a missing backing item and
   * a null value to 0 or "", so callers never receive null here.
   */
  public final Double getDiscountAmount()
  {
    return ( lineItem != null ) ? ( ( lineItem.DiscountAmount != null ) ? lineItem.getDiscountAmount() : 0D ) : 0D;
  }
  
  public final Integer getDiscountNbPoints()
  {
    return ( lineItem != null ) ? ( ( lineItem.DiscountNbPoints != null ) ? lineItem.getDiscountNbPoints() : 0 ) : 0;
  }
  
  public final String getDiscountPromo()
  {
    return ( lineItem != null ) ? ( ( lineItem.DiscountPromo != null ) ? lineItem.getDiscountPromo() : "" ) : "";
  }
  
  public final String getDiscountPromoPoint()
  {
    return ( lineItem != null ) ? ( ( lineItem.DiscountPromoPoint != null ) ? lineItem.getDiscountPromoPoint() : "" ) : "";
  }
  
  public final String getDiscountSpecialAction()
  {
    return ( lineItem != null ) ? ( ( lineItem.DiscountSpecialAction != null ) ? lineItem.getDiscountSpecialAction() : "" ) : "";
  }
  
  public final String getDisplayName()
  {
    return lineItem != null ? lineItem.getDisplayName() : lineItemFake.getDisplayName();
  }
  
  /**
   * Unlike the other string getters, this returns null rather than "" for a fake-backed item.
   */
  public final String getImageUrl()
  {
    return lineItem != null ? lineItem.getImageUrl() : null;
  }
  
  /**
   * Null availability or activity on the full item, and any fake item, reads as true.
   */
  public final Boolean getIsAvailable()
  {
    return ( lineItem != null ) ? ( ( lineItem.getIsAvailable() != null ) ? lineItem.getIsAvailable() : true ) : true;
  }
  
  public final Boolean getIsActive()
  {
    return ( lineItem != null ) ? ( ( lineItem.getIsActive() != null ) ? lineItem.getIsActive() : true ) : true;
  }
  
  public final String getLineItemId()
  {
    return lineItem != null ? lineItem.getLineItemId() : lineItemFake.getLineItemId();
  }
  
  public final Integer getLineItemIndex()
  {
    return lineItem != null ? lineItem.getLineItemIndex() : lineItemFake.getLineItemIndex();
  }
  
  public final Double getLineItemPrice()
  {
    return lineItem != null ? lineItem.getLineItemPrice() : 0D;
  }
  
  public final Double getListPrice()
  {
    return lineItem != null ? lineItem.getListPrice() : 0D;
  }
  
  public final String getPackaging()
  {
    return lineItem != null ? lineItem.getPackaging() : lineItemFake.getUnitCode();
  }
  
  /**
   * For a fake item the display name stands in as product ID, matching what toLineItem writes into
   * productID.
   */
  public final String getProductID()
  {
    return ( lineItem != null ) ? lineItem.getProductID() : lineItemFake.getDisplayName();
  }
  
  public final Double getQuantity()
  {
    return lineItem != null ? lineItem.getQuantity() : lineItemFake.getQuantity();
  }
  
  public final String getSubBrand()
  {
    return ( lineItem != null ) ? ( ( lineItem.SubBrand != null ) ? lineItem.getSubBrand() : "" ) : "";
  }
  
  /**
   * For a fake item the variant ID is rebuilt from the unit code: "8" gives "-ML", a non-numeric
   * code keeps "-U", and a numeric code outside 0 to 10 gives null from the map lookup.
   */
  public final String getVariantID()
  {
    if(lineItem != null) {
      return lineItem.getVariantID();
    }else if(lineItemFake != null){
      String variantID = UNITY_SUFFIX;
      try{
        variantID = MAP_UNIT_SUFFIX.get(Integer.parseInt(lineItemFake.getUnitCode()));
      }catch(NumberFormatException numberFormatException){
        // do nothing
      }
      return variantID;
    }else{
      return UNITY_SUFFIX;
    }
    
  }
  
  /**
   * A null or empty department ID on either backing object is reported as "0".
   */
  public final String getDepartmentID()
  {
   String newDepartmentID = null;
   if(lineItem != null){
     newDepartmentID = lineItem.DepartmentID;
   }else{
     newDepartmentID = lineItemFake.DepartmentID;
   }
   
    if(newDepartmentID == null || newDepartmentID.length() == 0){
      newDepartmentID = "0";
    }
    
    return newDepartmentID;
  }
  
  private final void setComment( final String val )
  {
    if( lineItem != null )
    {
      lineItem.setComment( val );
    }
    else
    {
      lineItemFake.setComment( val );
    }
  }
  
  /**
   * Only whole quantities can be set, stored as Double on either form.
   */
  public final void setQuantity( final int val )
  {
    if( lineItem != null )
    {
      lineItem.setQuantity( Double.valueOf( val ) );
    }
    else
    {
      lineItemFake.setQuantity( Double.valueOf( val ) );
    }
  }
  
  /**
   * A fake item stores only the numeric code, so a value like "X-DAG" is reduced to its suffix and
   * saved as "7"; an unrecognized suffix is saved as "3".
   */
  private final void setVariantID( final String val )
  {
    if( lineItem != null )
    {
      lineItem.setVariantID( val );
    }
    else
    {
      lineItemFake.setUnitCode(String.valueOf(getUnitCodeFromMapUnit(getUnitSuffix(val))));
    }
  }
  
  /**
   * Prices exist only on the full form; on a fake-backed item this and setListPrice do nothing.
   */
  private void setLineItemPrice( final double val )
  {
    if( lineItem != null )
    {
      lineItem.setLineItemPrice( val );
    }
  }
  
  private void setListPrice( final Double val )
  {
    if( lineItem != null )
    {
      lineItem.setListPrice( val );
    }
  }
  
  private void setAnyCategory( String category )
  {
    if( lineItem != null )
    {
      lineItem.setAnyCategory( category );
    }
    else
    {
      lineItemFake.setCategoryID( category );
    }
  }
  
  private void setDepartmentID( String departmentID )
  {
    if( lineItem != null )
    {
      lineItem.setDepartmentID( departmentID );
    }
    else
    {
      lineItemFake.setDepartmentID( departmentID );
    }
  }
  
  /**
   * Applies all edits in one call. Null prices keep the current values, while the category is
   * always reset to NONE_CATEGORY_UID. The owning list is marked dirty at the end in every case,
   * including when no v2 re-seating happens.
   */
  public void set( final int qtyValue, final String commentValue, final Double lineItemPrice, final Double listPrice,
      final String unit, final String deptID )
  {
    setQuantity( qtyValue );
    setComment( commentValue );
    if( lineItemPrice != null )
    {
      setLineItemPrice( lineItemPrice.doubleValue() );
    }
    if( listPrice != null )
    {
      setListPrice( listPrice );
    }
    setVariantID( unit );
    setAnyCategory( AbstractPersonalList.NONE_CATEGORY_UID );
    setDepartmentID(deptID);
    if( personalList instanceof lu.dralera.bo.v2.PersonalList )
    {
      // re-add the line item to the list and restore its previous index
      
      boolean lineExists = false;
      // The re-seating below only runs when the list already holds an entry with this line item
      // ID.
      for( final LineItem li : personalList.getLineItems() )
      {
        if( li.getLineItemId().equals( this.getLineItemId() ) )
        {
          li.getLineItemIndex().intValue();
          lineExists = true;
          
          break;
        }
      }
      if( lineExists )
      {
        // Removal returns the index the item held. The backing object is then added again, a fake
        // converted with toLineItem and flagged virtual, without marking dirty, since markDirty
        // runs once at the end.
        final int newIndex = ( (lu.dralera.bo.v2.PersonalList) personalList ).removeLineItemWithoutReIndexing( getLineItemId(), false );
        personalList.addLineItem( (lineItem != null) ? lineItem : toLineItem(lineItemFake), lineItem == null, false );
        // The returned index is written onto every matching entry's backing object, so the
        // re-added item keeps its old position instead of the one given by the add.
        for( final LineItem li : personalList.getLineItems() )
        {
          if( li.getLineItemId().equals( this.getLineItemId() ) )
          {
            if( li.lineItem != null )
            {
              li.lineItem.setLineItemIndex( newIndex );
            }
            else
            {
              li.lineItemFake.setLineItemIndex( newIndex );
            }
          }
        }
      }
    }
    personalList.markDirty();
  }
  
 
  public boolean isStruck()
  {
    return isStruck;
  }
  
  /**
   * Flips the local flag before notifying the list, so the list sees the new state; returns that
   * new state.
   */
  public boolean switchStruckState()
  {
    isStruck = !isStruck;
    personalList.switchLineItemStruckState( this );
    
    return isStruck;
  }
  
}
