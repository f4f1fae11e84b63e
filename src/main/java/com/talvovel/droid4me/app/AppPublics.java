package com.talvovel.droid4me.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The public parts of the screens: broadcast listening, reloading, multiple selection and loading intents.
 */
public final class AppPublics
{

  /**
   * The action of the intents broadcast when a screen starts and stops retrieving its business objects, for a screen marked with
   * {@link SendLoadingIntent}.
   */
  public static final String UI_LOAD_ACTION = "com.talvovel.droid4me.UILoad";

  /**
   * The boolean extra of a {@link #UI_LOAD_ACTION} intent: {@code true} when the loading starts, {@code false} when it stops.
   */
  public static final String UI_LOAD_ACTION_LOADING = "loading";

  /**
   * The integer extra of a {@link #UI_LOAD_ACTION} intent: the {@link System#identityHashCode(Object)} of the screen which loads.
   */
  public static final String UI_LOAD_ACTION_ACTIVITY = "activity";

  /**
   * Marks a screen which broadcasts a {@link AppPublics#UI_LOAD_ACTION} intent when its business objects retrieval starts and stops.
   */
  public static interface SendLoadingIntent
  {
  }

  /**
   * Receives, on the UI thread, the broadcast intents that its filter matches, from the creation of its screen to its destruction. A
   * screen's listener is itself when it implements this interface, and the one its {@link BroadcastListenerProvider} gives.
   */
  public static interface BroadcastListener
  {

    /**
     * Called once, when the listener is registered at the creation of its screen; a later change
     * of filter is not seen.
     */
    IntentFilter getIntentFilter();

    /**
     * Runs on the UI thread, because the framework registers its receivers without a handler.
     */
    void onReceive(Intent intent);

  }

  /**
   * A screen which gives a {@link BroadcastListener} to be registered while it lives.
   */
  public static interface BroadcastListenerProvider
  {

    /**
     * Asked once, in onCreate, after the display objects are retrieved.
     */
    BroadcastListener getBroadcastListener();

  }

  /**
   * Reloads when the reload of its target class is broadcast through {@link #broadcastReload(Context, Class, String)}.
   */
  public static abstract class ReloadBroadcastListener
      implements BroadcastListener
  {

    /**
     * The action is this prefix followed by the target's fully qualified class name; for a class
     * "a.b.C" it is "com.talvovel.droid4me.reload.a.b.C".
     */
    private static final String RELOAD_ACTION_PREFIX = "com.talvovel.droid4me.reload.";

    private static final String BUSINESS_OBJECT_ID = "businessObjectId";

    /**
     * Asks the listeners of the given target class to reload.
     */
    public static void broadcastReload(Context context, Class<?> targetClass, String businessObjectId)
    {
      // Only the listeners built with the same class receive the reload.
      context.sendBroadcast(new Intent(RELOAD_ACTION_PREFIX + targetClass.getName()).putExtra(BUSINESS_OBJECT_ID, businessObjectId));
    }

    private final Class<?> targetClass;

    public ReloadBroadcastListener(Class<?> targetClass)
    {
      this.targetClass = targetClass;
    }

    /**
     * @return a new filter, with the reload action of the target class
     */
    public IntentFilter getIntentFilter()
    {
      return new IntentFilter(RELOAD_ACTION_PREFIX + targetClass.getName());
    }

    public void onReceive(Intent intent)
    {
      if ((RELOAD_ACTION_PREFIX + targetClass.getName()).equals(intent.getAction()))
      {
        onReload();
      }
    }

    /**
     * Runs on the UI thread when the listener is registered by a framework screen.
     */
    protected abstract void onReload();

  }

  /**
   * Keeps the elements selected among several, as the {@link #SELECTION_ACTION} broadcasts tell. Its methods may be called from any thread.
   */
  public static class MultiSelectionHandler<SelectionElement>
  {

    /**
     * The action of the selection intents: the boolean extra {@code "selected"} tells whether the element under the extra
     * {@code "businessObject"} is selected.
     */
    public static final String SELECTION_ACTION = "com.talvovel.droid4me.selection";

    /**
     * Called outside the handler's lock, on the thread which called onSelection, so it may call
     * the handler back.
     */
    public static interface OnMultiSelectionChanged<SelectionElement>
    {

      void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<SelectionElement> selectedObjects);

    }

    /**
     * Kept in selection order without duplicates (by equals); it also serves as the lock for every
     * method.
     */
    private final List<SelectionElement> selectedObjects = new ArrayList<SelectionElement>();

    /**
     * Applies the selection that the intent carries and tells the listener.
     * 
     * @return {@code false}, and nothing done, when the intent is not a {@link #SELECTION_ACTION} one
     */
    @SuppressWarnings("unchecked")
    public boolean onSelection(Intent intent, OnMultiSelectionChanged<SelectionElement> onMultiSelectionChanged)
    {
      if (SELECTION_ACTION.equals(intent.getAction()) == false)
      {
        return false;
      }
      final boolean previouslyAtLeastOneSelected;
      // The previous state and the change are taken under one lock, so no other change can come
      // between them.
      synchronized (selectedObjects)
      {
        previouslyAtLeastOneSelected = selectedObjects.isEmpty() == false;
        // A missing "selected" extra counts as a deselection.
        setSelection((SelectionElement) intent.getSerializableExtra("businessObject"), intent.getBooleanExtra("selected", false));
      }
      // The listener gets a copy, which it may keep or change without touching the selection.
      final List<SelectionElement> selected = getSelectedObjects();
      onMultiSelectionChanged.onSelectionChanged(previouslyAtLeastOneSelected, selected.isEmpty() == false, selected);
      return true;
    }

    public void setSelection(SelectionElement element, boolean selected)
    {
      synchronized (selectedObjects)
      {
        // Removing first means an element is never held twice and a reselected one moves to the
        // end: selecting A, B, then A again gives [B, A].
        selectedObjects.remove(element);
        if (selected == true)
        {
          selectedObjects.add(element);
        }
      }
    }

    public int getSelectedCount()
    {
      synchronized (selectedObjects)
      {
        return selectedObjects.size();
      }
    }

    /**
     * @return a copy of the selected elements, in their selection order
     */
    public List<SelectionElement> getSelectedObjects()
    {
      synchronized (selectedObjects)
      {
        return new ArrayList<SelectionElement>(selectedObjects);
      }
    }

    public void clearSelection()
    {
      synchronized (selectedObjects)
      {
        selectedObjects.clear();
      }
    }

  }

  /**
   * Only a holder of constants and nested types.
   */
  private AppPublics()
  {
  }

}
