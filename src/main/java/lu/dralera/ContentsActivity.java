/*
 * Shows a list of text entries grouped under section headers, titled from the launching Intent.
 * The content is fetched by the CONTENT_PREFIX extra plus a country suffix, parsed from XML into
 * entries with a SAX handler, grouped by title in first-seen order, and flattened into header rows
 * followed by entry rows. Tapping an entry opens ContentActivity with that entry and the same
 * TITLE extra, so the detail screen keeps the list's title.
 */
package lu.dralera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.util.StatefulDefaultHandler;

import dalvalix.dralera.mobile.service.contract.model.SrvContent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lu.dralera.bo.Content;
import lu.dralera.ws.DraleraServices;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Displays information to the user, under the form of a list.
 * <ul>
 * <li><b>Input :</b> an Intent containing the title of the activity in the TITLE key, and the content prefix in the CONTENT_PREFIX key.</li>
 * <li><b>Output :</b> nothing.</li>
 * </ul>
 */
public final class ContentsActivity
    extends DraleraListActivity
{
  /**
   * Intent key for the screen title; ContentWrapper reads it from the hosting activity's Intent
   * and forwards it to ContentActivity.
   */
  static String TITLE = "title";
  
  static final String CONTENT_PREFIX = "contentPrefix";

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The title is set before the super call, so it is in place while the base class builds its
    // views.
    setTitle(getIntent().getStringExtra(TITLE));
    super.onRetrieveDisplayObjects();

    // Runs after super, which must have created the wrapper layout and list view that these calls
    // restyle.
    getWrapperLayout().setBackgroundResource(R.drawable.bg_main);
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
    getWrappedListView().getListView().setDivider(null);
    getWrappedListView().getListView().setSelector(android.R.color.transparent);
  }

  /**
   * Must cover the two kinds of rows the list is built from: section headers and content rows.
   */
  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
  {
    final SrvContent content;
    try
    {
      final String countrySuffix;
      // Only the country "LU" (any case) adds a suffix, built from the stored value as returned,
      // so prefix "help" with "LU" asks for "help-LU"; any other country asks for "help".
      if (DraleraApplication.getCountry(getPreferences()).equalsIgnoreCase("LU") == true)
      {
        countrySuffix = "-"+DraleraApplication.getCountry(getPreferences());
      }
      else
      {
        countrySuffix = "";
      }
      content = DraleraServices.getInstance().getSubContents(getIntent().getStringExtra(CONTENT_PREFIX)+countrySuffix);
    }
    catch (Values.CacheException exception)
    {
      // A cache failure becomes the lifecycle's unavailable error, so the framework handles it
      // instead of a crash.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final List<Content.TitleBodyAndDescription> contents = new ArrayList<Content.TitleBodyAndDescription>();
    try
    {
      // Parses the fetched XML text; each item's category, titletext and fulltext are held until
      // the item closes.
      DraleraServices.getInstance().parseSax(new StatefulDefaultHandler()
      {
        private final StringHolder category = new StringHolder();

        private final StringHolder titletext = new StringHolder();

        private final StringHolder fulltext = new StringHolder();

        @Override
        protected void onStartElement(String localName, Attributes atts)
        {
          // The || chain stops at the first element name that matches, so each start tag fills at
          // most one holder.
          if (catchCharacters("category", "item", 2, category)
            || catchCharacters("titletext", "item", 2, titletext)
            || catchCharacters("fulltext", "item", 2, fulltext))
          {
            return;
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          // The closing "item" at depth 1 produces one entry from the holders, which are then reset,
          // so a field missing from the next item stays null.
          if (meetCriteria(localName, "item", 1))
          {
            contents.add(new Content.TitleBodyAndDescription(category.get(), titletext.get(), fulltext.get()));
            category.reset();
            titletext.reset();
            fulltext.reset();
            return;
          }
        }
      }, new InputSource(new StringReader(content.getData())));
    }
    catch (Exception exception)
    {
      // Any parsing failure, including a null content body, is reported the same way as a failed
      // fetch.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    
    log.info(contents.toString());

    // LinkedHashMap keeps the order in which titles first appear: entries titled A, B, A give A
    // with the first and third entries, then B with the second.
    final Map<String, List<Content.TitleBodyAndDescription>> groupedByCategories = new LinkedHashMap<String, List<Content.TitleBodyAndDescription>>();
    for (Content.TitleBodyAndDescription aContent : contents)
    {
      final String category = aContent.title;
      List<Content.TitleBodyAndDescription> someContents = groupedByCategories.get(category);
      if (someContents == null)
      {
        someContents = new ArrayList<Content.TitleBodyAndDescription>();
        groupedByCategories.put(category, someContents);
      }
      someContents.add(aContent);
    }

    final List<SmartAdapters.BusinessViewWrapper<?>> adaptiveObjects = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    for (Iterator<Map.Entry<String, List<Content.TitleBodyAndDescription>>> iterator = groupedByCategories.entrySet().iterator(); iterator.hasNext();)
    {
      final Map.Entry<String, List<Content.TitleBodyAndDescription>> entry = iterator.next();
      // Each group emits one header row followed by its entries in parse order, so the example
      // yields A, entry 1, entry 3, B, entry 2.
      adaptiveObjects.add(new SettingsActivity.SectionWrapper(entry.getKey()));
      final List<Content.TitleBodyAndDescription> someContents = entry.getValue();
      for (Iterator<Content.TitleBodyAndDescription> subIterator = someContents.iterator(); subIterator.hasNext();)
      {
        final Content.TitleBodyAndDescription aContent = subIterator.next();
        adaptiveObjects.add(new ContentWrapper(aContent));
      }
    }
    
    return adaptiveObjects;
  }

  /**
   * Allows to store the Android UI widgets for a given content row.
   */
  private static final class ContentAttributes
  {

    /**
     * Looked up once per row view, so updating a recycled row skips the view lookup.
     */
    private final TextView text;

    public ContentAttributes(View view)
    {
      text = (TextView) view.findViewById(R.id.text);
    }

    public void update(String textContent)
    {
      text.setText(textContent);
    }

  }

  private static final class ContentWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<Content.TitleBodyAndDescription>
  {

    public ContentWrapper(Content.TitleBodyAndDescription businessObject)
    {
      // Every content row uses the contents_content layout and shows the entry's body.
      super(businessObject, 1, R.layout.contents_content);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Content.TitleBodyAndDescription businessObject)
    {
      return new ContentAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, Content.TitleBodyAndDescription businessObject, int position)
    {
      ((ContentAttributes) viewAttributes).update(businessObject.body);
    }
    
    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, Content.TitleBodyAndDescription businessObject, SmartAdapters.ObjectEvent objectEvent, int position)
    {
      // Only a click starts the detail screen; every event, click included, still returns the
      // superclass result.
      if (objectEvent == SmartAdapters.ObjectEvent.Clicked)
      {
          activity.startActivity(new Intent(activity, ContentActivity.class).putExtra(ContentActivity.TITLE_BODY_AND_DESCRIPTION, businessObject).putExtra(TITLE, activity.getIntent().getStringExtra(TITLE)));
      }
      return super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent, position);
    }

  }

}
