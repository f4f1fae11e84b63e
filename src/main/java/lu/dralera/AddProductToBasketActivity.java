/*
 * Asks for confirmation, then adds a single line item, passed as a serialized extra, to the basket
 * of the current store. The screen loads nothing and fills no views; onRetrieveDisplayObjects only
 * opens the confirmation dialog. On OK, a guarded command behind a progress dialog reads the
 * extra, adds the item through the favorite products and posts a success dialog offering to close
 * or open the basket. Cancel, the back key and both success buttons finish the activity.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;

import lu.dralera.ws.DraleraServices;

/**
 * Adds the line item given in the intent to the basket.
 */
public final class AddProductToBasketActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements DraleraApplication.RequiresAuthentication, TitleBar.TitleBarDiscarded
{

  /**
   * Extra key under which callers put the SrvLineItem; it is read only once the user confirms.
   */
  static final String LINE_ITEM = "lineItem";

  /**
   * The back key on either dialog closes the screen, as their buttons do.
   */
  private final DialogInterface.OnCancelListener finishOnCancel = new DialogInterface.OnCancelListener()
  {

    public void onCancel(DialogInterface dialog)
    {
      finish();
    }

  };

  /**
   * Nothing is loaded up front; the line item is read from the intent inside the command.
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {

  }

  @Override
  public void onRetrieveDisplayObjects()
  {

    // This screen has no content of its own, only this confirmation dialog. Cancelling it, with its
    // button or the back key, finishes the activity.
    new AlertDialog.Builder(this).setOnCancelListener(finishOnCancel).setTitle(getTitle()).setMessage(R.string.ProductDetail_dialogMessage_addToBasket_message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();

            // Not cancelable, so the screen cannot be left while the item is being added; the
            // guarded command receives it with the failure message resources.
            final ProgressDialog progressDialog = new ProgressDialog(AddProductToBasketActivity.this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddProductToBasketActivity.this, getString(R.string.scan_result_no_item_found), R.string.toast_actionFailure,
                progressDialog)
            {

              @Override
              protected void runGuardedDialog()
                  throws Exception
              {
                final SrvLineItem lineItem = (SrvLineItem) AddProductToBasketActivity.this.getIntent().getSerializableExtra(AddProductToBasketActivity.LINE_ITEM);
                // A missing extra is thrown inside the guarded command, so it fails like a service
                // error instead of when the screen opens.
                if (lineItem == null)
                {
                  throw new LifeCycle.BusinessObjectUnavailableException("Couldn't get the line item to send");
                }
                // The basket is fetched with true for the store uid kept in the preferences.
                DraleraServices.getInstance().getFavoriteProducts()
                    .addLineItem(DraleraServices.getInstance().getBasket(true, StoreChooserActivity.getStoreUID(getPreferences())), lineItem);

                // The success dialog is built through runOnUiThread, whatever thread runs the
                // command.
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    // Here the negative button is labelled OK and only closes the screen, while
                    // the positive one opens the basket before closing.
                    new AlertDialog.Builder(AddProductToBasketActivity.this).setOnCancelListener(finishOnCancel).setTitle(R.string.ProductDetail_dialogMessage_addToBasket_successTitle)
                        .setMessage(R.string.ProductDetail_dialogMessage_addToBasket_successMessage).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                          public void onClick(DialogInterface dialog, int which)
                          {
                            dialog.dismiss();
                            AddProductToBasketActivity.this.finish();
                          }

                        }).setPositiveButton(R.string.ProductDetail_dialogMessage_addToBasket_ViewBasket, new DialogInterface.OnClickListener()
                        {

                          public void onClick(DialogInterface dialog, int which)
                          {
                            dialog.dismiss();
                            startActivity(new Intent(AddProductToBasketActivity.this, BasketActivity.class));
                            AddProductToBasketActivity.this.finish();
                          }

                        }).show();
                  }
                });
              }
            });
          }

        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            AddProductToBasketActivity.this.finish();
          }
        }).show();
  }

  /**
   * No display state to fill or refresh, since the dialogs make up the whole screen.
   */
  @Override
  public void onFulfillDisplayObjects()
  {

  }

  @Override
  public void onSynchronizeDisplayObjects()
  {

  }

}
