package lu.dralera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;

/**
 * Asks the user to confirm the store of the {@link StoreLocatorDetailActivity#STORE_ID} extra as his favorite store, then remembers it
 * in the "favoriteStoreID" preference, which the store locator's favorite button and the store detail read.
 */
public final class StoreAddMyFavoriteActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements TitleBar.TitleBarDiscarded
{

  private static final String FAVORITE_STORE_ID_PREFERENCE_KEY = "favoriteStoreID";

  private String storeId;

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    // A missing extra gives null.
    storeId = getIntent().getStringExtra(StoreLocatorDetailActivity.STORE_ID);
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // This screen shows nothing but the dialog, and each button finishes it.
    final View layout = getLayoutInflater().inflate(R.layout.store_locator_myfavorite_dialog, null);
    ((TextView) layout.findViewById(R.id.store_add_myfavorite)).setText(R.string.StoreLocator_detail_myfavorite_dialog_message);
    // The dialog is not cancelable, so the back key cannot close it and leave an empty screen.
    // Only the two buttons close it.
    new AlertDialog.Builder(this).setTitle(R.string.StoreLocator_detail_myfavorite_dialog_title).setView(layout)//
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
            // Finishing without setResult() gives the caller RESULT_CANCELED.
            finish();
          }

        })//
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
            // commit() writes synchronously, so the favorite is stored before the reload broadcast
            // makes the store detail read it.
            getPreferences().edit().putString(FAVORITE_STORE_ID_PREFERENCE_KEY, storeId).commit();
            // The store detail checks the favorite store again when it reloads
            AppPublics.ReloadBroadcastListener.broadcastReload(getApplicationContext(), StoreLocatorDetailActivity.class, storeId);
            setResult(RESULT_OK);
            finish();
          }

        }).setCancelable(false).show();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
