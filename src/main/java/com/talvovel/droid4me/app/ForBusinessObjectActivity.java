package com.talvovel.droid4me.app;

/**
 * A {@link SmartActivity} which shows one business object.
 */
public abstract class ForBusinessObjectActivity<AggregateClass, BusinessObjectClass>
    extends SmartActivity<AggregateClass>
{

  /**
   * Null until the first retrieval returns; a failing retrieval leaves the previous value in
   * place.
   */
  private BusinessObjectClass businessObject;

  /**
   * Called by {@link #onRetrieveBusinessObjects()}, under the activity's retrieval policy.
   */
  public abstract BusinessObjectClass retrieveBusinessObject()
      throws BusinessObjectUnavailableException;

  /**
   * @return the business object that the last retrieval gave
   */
  public BusinessObjectClass getBusinessObject()
  {
    return businessObject;
  }

  public void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException
  {
    // Set on the thread that retrieves, which is a background one under the asynchronous policy.
    businessObject = retrieveBusinessObject();
  }

}
