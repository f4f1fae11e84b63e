/*
 * Shows a five-panel swipeable introduction whose texts come from a help content document, fetched
 * from the services singleton and parsed with SAX into title and body pairs. The layout views are
 * looked up first. The content is then retrieved and parsed into titleAndBodies, and the gallery
 * adapter and selection listener are wired to those views and that list. One button advances
 * through the panels and ends the introduction on the last one, while the close action ends it
 * from any panel. Ending stores a boolean in preferences, which isFirstTimeOver reads back, and
 * returns to the calling intent when one was passed.
 */
package lu.dralera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.widget.SmartHardGallery;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lu.dralera.bo.Content;
import lu.dralera.widget.PageView;
import lu.dralera.ws.DraleraServices;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public final class FirstTimeActivity
      extends
      SmartActivity<TitleBar.TitleBarAggregate>
      implements
      DraleraApplication.BelongsToFirstTime,
      LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy,
      AppPublics.SendLoadingIntent,
      View.OnClickListener
{

   /**
    * Intent extra: when true, the button is hidden on the last panel instead of being relabelled
    * as a start button.
    */
   static final String DISMISS_START_BUTTON = "dismissStartbutton";

   private final static String FIRST_TIME_OVER_PREFERENCE_KEY = "firstTimeOver";

   /**
    * Reports whether rememberFirstTimeOver has run for these preferences; it is false until then,
    * because the key is absent.
    */
   static boolean isFirstTimeOver(SharedPreferences preferences)
   {
      return preferences.getBoolean(FirstTimeActivity.FIRST_TIME_OVER_PREFERENCE_KEY, false);
   }

   private static void rememberFirstTimeOver(SharedPreferences preferences)
   {
      // commit writes synchronously, so the flag is stored before finishActivity goes on to the
      // calling intent.
      preferences.edit()
            .putBoolean(FirstTimeActivity.FIRST_TIME_OVER_PREFERENCE_KEY, true).commit();
   }

   /**
    * Must match the length of backgroundDrawables and the page indicator count, since getView
    * indexes them by position up to this value minus one; a panel without a parsed help item shows
    * no text.
    */
   private final static int PANELS_COUNT = 5;

   /**
    * Hosts the panels; its selected position drives the page indicator and the button label.
    */
   private SmartHardGallery gallery;

   private PageView pageView;

   private Button next;

   /**
    * Indexed by gallery position 0 to 4, one background per panel.
    */
   private final int[] backgroundDrawables = { R.drawable.bg_intro_01, R.drawable.bg_intro_02, R.drawable.bg_intro_03, R.drawable.bg_intro_04, R.drawable.bg_intro_05 };

   /**
    * Filled by onRetrieveBusinessObjects in document order, one entry per parsed item, and read by
    * the adapter in onFulfillDisplayObjects, so it must be filled before the adapter draws.
    */
   private List<Content.TitleAndBody> titleAndBodies;

   public void onRetrieveDisplayObjects()
   {
      setContentView(R.layout.first_time);
      // Shows a close icon in the title bar; its clicks reach onClick, which tells it apart by
      // comparing the view with action1.
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_close, this);
      gallery = (SmartHardGallery) findViewById(R.id.gallery);
      pageView = (PageView) findViewById(R.id.pageView);
      // Five indicator dots, each sized by the dimension resource for a dot edge.
      pageView.setPagesCount(FirstTimeActivity.PANELS_COUNT, R.drawable.ic_pager, getResources()
            .getDimensionPixelSize(R.dimen.personListGalleryDotEdge));
      next = (Button) findViewById(R.id.button);
   }

   public void onRetrieveBusinessObjects()
         throws LifeCycle.BusinessObjectUnavailableException
   {
      try
      {
         // Only country LU adds a suffix to the content label: when getCountry returns "LU", the
         // label becomes android-mws-HELP-01-LU, and every other country uses the base label.
         String contentLabelCountryCode = "";
         if (DraleraApplication.getCountry(getPreferences()).equalsIgnoreCase("LU"))
         {
            contentLabelCountryCode = "-" + DraleraApplication.getCountry(getPreferences());
         }
         final String xml = DraleraServices.getInstance().getSubContents("android-mws-HELP-01" + contentLabelCountryCode).getData();
         titleAndBodies = new ArrayList<Content.TitleAndBody>();
         // The handler keeps two text holders, filled from an item's category and fulltext
         // children at depth 2, and the pair is emitted when the item closes.
         DraleraServices.getInstance()
               .parseSax(new StatefulDefaultHandler()
               {

                  private final StringHolder category = new StringHolder();

                  private final StringHolder fulltext = new StringHolder();

                  @Override
                  protected void onStartElement(String localName, Attributes attributes)
                  {
                     // The fulltext holder is tried only when the element was not taken as the
                     // category.
                     final boolean acceptCategory = catchCharacters("category", "item", 2, category);
                     if (acceptCategory == false)
                     {
                        catchCharacters("fulltext", "item", 2, fulltext);
                     }
                  }

                  @Override
                  protected void onEndElement(String localName)
                  {
                     // Closing an item at depth 1 emits one title and body pair, so the list holds
                     // one entry per item in document order; the holders are reset for the next item.
                     if (meetCriteria(localName, "item", 1))
                     {
                        titleAndBodies.add(new Content.TitleAndBody(category.get(), fulltext.get()));
                        category.reset();
                        fulltext.reset();
                     }
                  }

               }, new InputSource(new StringReader(xml)));
      }
      catch (Exception exception)
      {
         if (FirstTimeActivity.this.log.isErrorEnabled())
         {
            FirstTimeActivity.this.log.error("There's been an error during the first time activity content retrieval, going to the next activity", exception);
         }
         // Any failure to fetch or parse ends the introduction at once, and it is still recorded
         // as over.
         finishActivity();
      }
   }

   public void onFulfillDisplayObjects()
   {
      next.setOnClickListener(this);
      // getCount always reports PANELS_COUNT, so with fewer than five parsed items the last panels
      // show no text.
      gallery.setAdapter(new BaseAdapter()
      {

         public int getCount()
         {
            return FirstTimeActivity.PANELS_COUNT;
         }

         public Object getItem(int index)
         {
            return backgroundDrawables[index];
         }

         public long getItemId(int index)
         {
            return index;
         }

         // A new view is inflated for every position and convertView is not reused; position
         // indexes backgroundDrawables and, when in range, titleAndBodies.
         public View getView(int position, View convertView, ViewGroup parent)
         {
            final int currentBackground = backgroundDrawables[position];
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_time_item,
                  null);
            view.setBackgroundResource(currentBackground);
            if (position < titleAndBodies.size())
            {
               ((TextView) view.findViewById(R.id.title)).setText(titleAndBodies.get(position).title);
               ((TextView) view.findViewById(R.id.body)).setText(titleAndBodies.get(position).body);
            }
            // Gallery layout params of MATCH_PARENT make each panel fill the gallery.
            view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
         }
      });
      gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {

         public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
         {
            // Keeps the indicator dot in step with the gallery selection.
            pageView.setSelection(position);
            // On the last page, the button becomes a start button, or is hidden when requested
            boolean dismissStartButton = getIntent().getBooleanExtra(FirstTimeActivity.DISMISS_START_BUTTON, false);
            // The last panel is position PANELS_COUNT - 1, which is 4.
            if (position >= FirstTimeActivity.PANELS_COUNT - 1)
            {
               if (dismissStartButton == false)
               {
                  next.setText(R.string.FirstTime_start);
               }
               else
               {
                  next.setVisibility(View.INVISIBLE);
               }
            }
            else
            {
               // Moving back from the last panel restores both the label and the visibility that
               // may have been changed there.
               next.setText(R.string.FirstTime_next);
               next.setVisibility(View.VISIBLE);
            }

         }

         public void onNothingSelected(AdapterView<?> adapterView)
         {
         }

      });
   }

   public void onSynchronizeDisplayObjects()
   {
   }

   public void onClick(View view)
   {
      // The close action ends the introduction from any panel.
      if (view == getAggregate().getAttributes().action1)
      {
         finishActivity();
      }
      else if (view == next)
      {
         // On position 4 the button acts as start; otherwise it moves one panel forward with
         // animation, and the selection change then reaches onItemSelected, which updates the
         // label and the dots.
         if (gallery.getSelectedItemPosition() >= FirstTimeActivity.PANELS_COUNT - 1)
         {
            finishActivity();
         }
         else
         {
            gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
         }
      }
   }

   private void finishActivity()
   {
      // Recorded before leaving, so isFirstTimeOver reports true on later checks whichever way the
      // introduction ends.
      FirstTimeActivity.rememberFirstTimeOver(getPreferences());
      final Intent callingIntent = getIntent().getParcelableExtra(ActivityController.CALLING_INTENT);
      if (callingIntent != null)
      {
         // CLEAR_TOP closes the activities above an existing instance of the caller in the task
         // rather than stacking a new copy on top.
         callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(callingIntent);
      }
      // Finishes even without a calling intent, so the introduction does not stay on the back
      // stack.
      finish();
   }

}
