package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Allows the user to create a new personal list, based on a default and editable name.
 * <ul>
 * <li><b>Input :</b> optionally the "DuplicatedPersonalListUID" extra, which is handed back in the result.</li>
 * <li><b>Output :</b> the name of the created list in the "personalListName" extra, and the "DuplicatedPersonalListUID" extra.</li>
 * <li><b>Optional input parameters</b>
 * <ul>
 * <li><b>OPEN_ONCE_CREATED : </b> boolean, defining whether the {@link PersonalListDetailActivity activity} should open up
 * once the list has been created.</li>
 * </ul>
 * </li>
 * </ul>
 */
public final class CreatePersonalListActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, TitleBar.TitleBarDiscarded
{

  static final String OPEN_ONCE_CREATED = "openOnceCreated";

  private ProgressDialog progressDialog;

  private EditText editText;

  private String duplicatedPersonalListName;

  private String listName;

  @Override
  public void onRetrieveDisplayObjects()
  {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.working));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    // The extra is only carried through to the result, so a null value is handed back as null.
    duplicatedPersonalListName = getIntent().getStringExtra("DuplicatedPersonalListUID");
    // Default names are tried with 1, 2, 3 and so on until the server finds no list of that name
    // in the chosen store; the loop makes one service call per taken name.
    int index = 1;
    listName = getString(R.string.list_default_name, index);
    try
    {
      // We already check in the list of the user if a default title is already used and generate an new name in this case
      final String storeUID = StoreChooserActivity.getStoreUID(getPreferences());
      while (DraleraServices.getInstance().getPersonalListByName(listName, storeUID) != null)
      {
        index++;
        listName = getString(R.string.list_default_name, index);
      }
    }
    catch (Exception exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The dialog shown in onRetrieveDisplayObjects is closed here, after the name lookup
    // completes.
    progressDialog.dismiss();
    final LayoutInflater layoutInflater = getLayoutInflater();
    final View layout = layoutInflater.inflate(R.layout.create_personal_list, null);

    editText = (EditText) layout.findViewById(R.id.edit_text_name);
    editText.setText(listName);
    // The name dialog can't be cancelled, so the activity only ends through OK or Cancel.
    new AlertDialog.Builder(this).setTitle(getTitle()).setView(layout)//
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
            finish();
          }

        })//
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
            final ProgressDialog progressDialog = new ProgressDialog(CreatePersonalListActivity.this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(CreatePersonalListActivity.this, "Could not properly create the personal list", R.string.toast_actionFailure, progressDialog)
            {

              @Override
              protected void runGuardedDialog() throws Exception
              {
                String name = editText.getText().toString();
                // An emptied text field triggers the same free-name search again, because lists
                // may have been created since the first lookup.
                if (name == null || name.length() <= 0)
                {
                  int index = 1;
                  name = getResources().getString(R.string.list_default_name, index);

                  // We already check in the list of the user if a default title is already used and generate an new name in this case
                  while (DraleraServices.getInstance().getPersonalListByName(name, StoreChooserActivity.getStoreUID(getPreferences())) != null)
                  {
                    index++;
                    name = getResources().getString(R.string.list_default_name, index);
                  }
                }
                final PersonalList newPersonalList = DraleraServices.getInstance().addPersonalList(StoreChooserActivity.getStoreUID(getPreferences()), new PersonalList(name));
                // Galleries get told to reload before the result is set, so they pick up the new
                // list.
                AppPublics.ReloadBroadcastListener.broadcastReload(getApplicationContext(), PersonalListGalleryActivity.class, null);
                setResult(Activity.RESULT_OK, new Intent().putExtra("personalListName", newPersonalList.getName()).putExtra("DuplicatedPersonalListUID", duplicatedPersonalListName));
                // The detail screen is opened by list name, not by UID.
                if (getIntent().getBooleanExtra(OPEN_ONCE_CREATED, false) == true)
                {
                  startActivity(new Intent(getApplicationContext(), PersonalListDetailActivity.class).putExtra("personalListName", newPersonalList.getName()));
                }
                finish();
              }

              @Override
              public Throwable onThrowable(Throwable throwable)
              {
                // The activity closes on failure too; the guarded command still shows the failure
                // toast.
                finish();
                return super.onThrowable(throwable);
              }
            });
          }
        }).setCancelable(false).show();

  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
