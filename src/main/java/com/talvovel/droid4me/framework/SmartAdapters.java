package com.talvovel.droid4me.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Gathers the classes which bind business objects to the views of a list.
 */
public final class SmartAdapters
{

  /**
   * The user interface events which may happen on a business object view.
   */
  public static enum ObjectEvent
  {
    Clicked, Selected, WipedLeftToRight, WipedRightToLeft
  }

  /**
   * Wraps a business object, and knows how to create, bind and react on the view which displays it.
   * <p>
   * The view attributes extracted when the view is created are kept as the view tag, so that a recycled view is bound
   * again without looking its sub-views up.
   * </p>
   */
  public static abstract class BusinessViewWrapper<BusinessObjectClass>
  {

    /**
     * The object may be null: getName() and getId() cope with that.
     */
    private final BusinessObjectClass businessObject;

    public BusinessViewWrapper(BusinessObjectClass businessObject)
    {
      this.businessObject = businessObject;
    }

    protected abstract View createNewView(Activity activity, BusinessObjectClass businessObject);

    /**
     * The result becomes the view tag, and is handed back on every update and event of that view.
     */
    protected abstract Object extractNewViewAttributes(Activity activity, View view, BusinessObjectClass businessObject);

    protected abstract void updateView(Activity activity, Object viewAttributes, View view,
        BusinessObjectClass businessObject, int position);

    /**
     * @return the intent to start when the given event happens on the view, or {@code null} if none should be started
     */
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent, int position)
    {
      return null;
    }

    /**
     * Invoked when the given event happens on the view and no intent has been computed for it.
     * 
     * @return {@code true} if and only if the event has been handled
     */
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent, int position)
    {
      return false;
    }

    public boolean isEnabled(BusinessObjectClass businessObject)
    {
      return true;
    }

    /**
     * @return the view type of the business object, which must be lower than the adapter view type count
     */
    public int getType(int position, BusinessObjectClass businessObject)
    {
      return 0;
    }

    /**
     * This delegates with the wrapped object, so subclasses override the two-parameter variant.
     */
    public int getType(int position)
    {
      return getType(position, businessObject);
    }

    public String getName()
    {
      return businessObject == null ? null : businessObject.toString();
    }

    public long getId()
    {
      // The id is the hash code, and 0 for a null object; objects with equal hash codes share an
      // id.
      return businessObject == null ? 0 : businessObject.hashCode();
    }

    public boolean isEnabled()
    {
      return isEnabled(businessObject);
    }

    public View getNewView(Activity activity)
    {
      final View view = createNewView(activity, businessObject);
      // The tag is set right after creation, so updates and events of a view made here find its
      // attributes.
      view.setTag(extractNewViewAttributes(activity, view, businessObject));
      return view;
    }

    public void updateView(Activity activity, View view, int position)
    {
      // The view must come from getNewView(), else its tag does not hold these attributes.
      updateView(activity, view.getTag(), view, businessObject, position);
    }

    public Intent computeIntent(Activity activity, View view, ObjectEvent objectEvent, int position)
    {
      return computeIntent(activity, view.getTag(), view, businessObject, objectEvent, position);
    }

    public boolean onObjectEvent(Activity activity, View view, ObjectEvent objectEvent, int position)
    {
      return onObjectEvent(activity, view.getTag(), view, businessObject, objectEvent, position);
    }

  }

  /**
   * A wrapper whose view is inflated from a layout, and whose view type is given.
   */
  public static abstract class SimpleBusinessViewWrapper<BusinessObjectClass>
      extends BusinessViewWrapper<BusinessObjectClass>
  {

    private final int type;

    private final int layoutResourceId;

    public SimpleBusinessViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId)
    {
      super(businessObject);
      this.type = type;
      this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getType(int position, BusinessObjectClass businessObject)
    {
      return type;
    }

    @Override
    protected View createNewView(Activity activity, BusinessObjectClass businessObject)
    {
      // With no parent, the layout attributes of the inflated root are not applied.
      return activity.getLayoutInflater().inflate(layoutResourceId, null);
    }

  }

  /**
   * Holds the single view of a wrapper which is displayed outside of any list.
   */
  public static class BusinessViewHolder<BusinessObjectClass>
  {

    private final BusinessViewWrapper<BusinessObjectClass> businessViewWrapper;

    private View view;

    public BusinessViewHolder(BusinessViewWrapper<BusinessObjectClass> businessViewWrapper)
    {
      this.businessViewWrapper = businessViewWrapper;
    }

    /**
     * Creates the view the first time only.
     */
    public View getView(Activity activity)
    {
      // Later calls return the same view, which updateView() binds again.
      if (view == null)
      {
        view = businessViewWrapper.getNewView(activity);
      }
      return view;
    }

    public void updateView(Activity activity)
    {
      // The view is bound as position 0, since it is outside any list.
      businessViewWrapper.updateView(activity, getView(activity), 0);
    }

  }

  private SmartAdapters()
  {
  }

}
