package com.talvovel.droid4me;

/**
 * The life cycle of a screen: its display objects are retrieved, then its business objects, then the display objects are fulfilled (once) and
 * synchronized with the business objects (after every retrieval, and at every resume which follows the first successful one).
 */
public interface LifeCycle
{

  /**
   * Thrown when the business objects of a screen cannot be retrieved: the display objects are then neither fulfilled nor synchronized.
   */
  public static class BusinessObjectUnavailableException
      extends Exception
  {

    /**
     * Exceptions are Serializable through Throwable; the fixed value keeps the serialized form
     * stable as the class changes.
     */
    private static final long serialVersionUID = 1L;

    public BusinessObjectUnavailableException(String message)
    {
      super(message);
    }

    /**
     * As with Exception, the message becomes the cause's toString() when only a cause is given.
     */
    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

    /**
     * Use this one when the message should say which screen or object failed, while the cause is
     * kept.
     */
    public BusinessObjectUnavailableException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * Marks a screen whose {@link LifeCycle#onRetrieveBusinessObjects()} runs on a background thread; without it, the retrieval runs on the
   * calling thread.
   */
  public static interface BusinessObjectsRetrievalAsynchronousPolicy
  {
  }

  /**
   * Runs on the UI thread, first: the views are set and looked up here.
   */
  void onRetrieveDisplayObjects();

  /**
   * Retrieves the business objects, off the UI thread under the {@link BusinessObjectsRetrievalAsynchronousPolicy}.
   */
  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  /**
   * Runs on the UI thread once per instance, after the first successful business objects retrieval.
   */
  void onFulfillDisplayObjects();

  /**
   * Runs on the UI thread after every successful business objects retrieval, and at every resume of the screen which follows the first
   * successful one.
   */
  void onSynchronizeDisplayObjects();

}
