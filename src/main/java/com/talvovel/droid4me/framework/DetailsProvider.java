package com.talvovel.droid4me.framework;

import java.util.List;

import com.talvovel.droid4me.LifeCycle;

/**
 * Gathers the interfaces which provide the business objects and the views of a screen.
 */
public interface DetailsProvider
{

  /**
   * Provides the business objects of a list, and the views which display them.
   */
  public interface ForList<BusinessObjectClass, ViewClass>
  {

    /**
     * Used as the header title of the contextual menu of the object.
     */
    String getBusinessObjectName(BusinessObjectClass businessObject);

    /**
     * Retrieves the whole list of business objects: it may run off the UI thread.
     */
    List<? extends BusinessObjectClass> retrieveBusinessObjectsList()
        throws LifeCycle.BusinessObjectUnavailableException;

    /**
     * @return the business objects to display, among those provided, in the order they should be displayed
     */
    List<? extends BusinessObjectClass> getFilteredObjects(List<? extends BusinessObjectClass> fullObjectsList);

    /**
     * Used as the adapter item id of the row.
     */
    long getObjectId(BusinessObjectClass businessObject);

    boolean isEnabled(BusinessObjectClass businessObject);

    /**
     * This must exceed every type that getViewType returns, as the list recycles views by type.
     */
    int getViewTypeCount();

    /**
     * @return a type between 0 and {@link #getViewTypeCount()} excluded
     */
    int getViewType(BusinessObjectClass businessObject, int position);

    /**
     * The result must be a View, since the adapter casts it to one.
     */
    ViewClass getNewView(BusinessObjectClass businessObject);

    void updateView(ViewClass view, BusinessObjectClass businessObject, int position);

  }

}
