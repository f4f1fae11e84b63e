package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.SmartAdapters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The settings of the application: the account (sign in or out), with the SMS alert and the Carte Plus of a signed-in user; the country,
 * the withdrawal store, the about box and the version.
 */
public final class SettingsActivity
    extends DraleraListActivity
{

  /**
   * A section title, of view type 0.
   */
  static final class SectionWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
  {

    public SectionWrapper(String title)
    {
      super(title, 0, R.layout.settings_section);
    }

    @Override
    public boolean isEnabled(String title)
    {
      return false;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String title)
    {
      return view.findViewById(R.id.title);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, String title, int position)
    {
      ((TextView) viewAttributes).setText(title);
    }

  }

  private static final class ItemAttributes
  {

    private final TextView title;

    private final TextView detail;

    public ItemAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.title);
      detail = (TextView) view.findViewById(R.id.detail);
    }

    public void update(String titleLabel, String detailLabel)
    {
      title.setText(titleLabel);
      detail.setText(detailLabel);
      detail.setVisibility(detailLabel == null ? View.GONE : View.VISIBLE);
    }

  }

  /**
   * A setting, of view type 1, whose business object is run when it is clicked; without one, it cannot be clicked.
   */
  private static final class ItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<Runnable>
  {

    private final String title;

    private final String detail;

    public ItemWrapper(String title, String detail, Runnable action)
    {
      super(action, 1, R.layout.settings_item);
      this.title = title;
      this.detail = detail;
    }

    @Override
    public boolean isEnabled(Runnable action)
    {
      return action != null;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Runnable action)
    {
      return new ItemAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, Runnable action, int position)
    {
      ((ItemAttributes) viewAttributes).update(title, detail);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, Runnable action, SmartAdapters.ObjectEvent event,
        int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked && action != null)
      {
        action.run();
        return true;
      }
      return super.onObjectEvent(activity, viewAttributes, view, action, event, position);
    }

  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    setTitle(R.string.Settings_label);
    super.onRetrieveDisplayObjects();
  }

  @Override
  public int getViewTypeCount()
  {
    return 3;
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    wrappers.add(new SectionWrapper(getString(R.string.Settings_generalSection)));
    wrappers.add(new ItemWrapper(getString(R.string.Menu_menu_about), null, new Runnable()
    {
      public void run()
      {
        showAbout();
      }
    }));
    String versionName;
    try
    {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      versionName = null;
    }
    wrappers.add(new ItemWrapper(getString(R.string.Settings_version), versionName, null));
    return wrappers;
  }

  private void showAbout()
  {
    final View view = getLayoutInflater().inflate(R.layout.about, null);
    final InputStream inputStream = getResources().openRawResource(R.raw.about);
    try
    {
      final Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
      ((WebView) view.findViewById(R.id.webView)).loadDataWithBaseURL(null, scanner.next(), "text/html", "UTF-8", null);
    }
    finally
    {
      try
      {
        inputStream.close();
      }
      catch (IOException exception)
      {
        // Nothing to do
      }
    }
    new AlertDialog.Builder(this).setTitle(R.string.Menu_menu_about).setView(view).setPositiveButton(android.R.string.ok, null).show();
  }

}
