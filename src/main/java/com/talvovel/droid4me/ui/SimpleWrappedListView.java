package com.talvovel.droid4me.ui;

import android.app.Activity;
import android.widget.ListView;

import com.talvovel.droid4me.framework.DetailsProvider;

/**
 * A wrapped list which displays its business objects in a {@link ListView}.
 */
public class SimpleWrappedListView<BusinessObjectClass, ViewClass>
    extends WrappedListView<BusinessObjectClass, ListView, ViewClass>
{

  public SimpleWrappedListView(Activity activity, DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider)
  {
    super(activity, forListProvider);
  }

  @Override
  protected ListView computeListView(Activity activity)
  {
    // Being a ListView, it accepts headers and footers, and getIndex() accounts for them.
    return new ListView(activity);
  }

}
