/*
 * Shows one content item handed over by the launching intent, with no network call. The object is
 * read from an intent extra in retrieveBusinessObject, and the window title comes from another
 * extra. onRetrieveDisplayObjects must run before onFulfillDisplayObjects, because it inflates the
 * layout and finds the two text views that onFulfillDisplayObjects then fills.
 */
package lu.dralera;

import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy;
import com.talvovel.droid4me.app.AppPublics.SendLoadingIntent;
import com.talvovel.droid4me.app.ForBusinessObjectActivity;

import lu.dralera.bo.Content.TitleBodyAndDescription;

public final class ContentActivity extends ForBusinessObjectActivity<TitleBar.TitleBarAggregate, TitleBodyAndDescription> implements BusinessObjectsRetrievalAsynchronousPolicy, SendLoadingIntent {
  
  /**
   * Key of the intent extra that holds the serialized item.
   */
  static final String TITLE_BODY_AND_DESCRIPTION = "titleBodyAndDescription";
  
  private TextView title;
  
  private TextView body;
  
  @Override
  public void onRetrieveDisplayObjects() {
    
    setTitle(getIntent().getStringExtra(ContentsActivity.TITLE));
    setContentView(R.layout.content);
    title = (TextView) findViewById(R.id.title);
    body = (TextView) findViewById(R.id.body);
  }

  @Override
  public TitleBodyAndDescription retrieveBusinessObject() throws BusinessObjectUnavailableException {
    // Yields null when the launcher did not put this extra.
    return (TitleBodyAndDescription) getIntent().getSerializableExtra(TITLE_BODY_AND_DESCRIPTION);
  }

  @Override
  public void onFulfillDisplayObjects() {
    // The title view shows the object's body field, and the body view shows its description field.
    title.setText(getBusinessObject().body);
    body.setText(getBusinessObject().description);
  }
  
  @Override
  public void onSynchronizeDisplayObjects() {
    // Nothing to do
  }
}
