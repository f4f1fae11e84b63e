/*
 * Shows an information screen with five clickable entries: the introduction, the FAQ, a support
 * e-mail chooser, the store rating page and the terms. Each entry is wired to onClick in
 * onRetrieveDisplayObjects, and onClick starts the matching activity or intent. The screen has no
 * business objects, so the other lifecycle methods are empty.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity
      extends
      SmartActivity<TitleBar.TitleBarAggregate>
      implements
      View.OnClickListener
{

   private RelativeLayout summaryLayout;

   private Button faqButton;

   private Button askButton;

   private Button rateButton;

   private Button eulaButton;

   @SuppressWarnings("deprecation")
   @Override
   public void onRetrieveDisplayObjects()
   {
      setContentView(R.layout.info);

      summaryLayout = (RelativeLayout) findViewById(R.id.summaryLayout);
      faqButton = (Button) findViewById(R.id.faqButton);
      askButton = (Button) findViewById(R.id.askButton);
      rateButton = (Button) findViewById(R.id.rateButton);
      eulaButton = (Button) findViewById(R.id.eulaButton);
      // The terms label is an HTML string rendered as styled text.
      eulaButton.setText(Html.fromHtml(getString(R.string.Info_eula)));
      summaryLayout.setOnClickListener(this);
      faqButton.setOnClickListener(this);
      askButton.setOnClickListener(this);
      rateButton.setOnClickListener(this);
      eulaButton.setOnClickListener(this);
   }

   @Override
   public void onRetrieveBusinessObjects()
         throws LifeCycle.BusinessObjectUnavailableException
   {
   }

   @Override
   public void onFulfillDisplayObjects()
   {
   }

   @Override
   public void onSynchronizeDisplayObjects()
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<StaticMenuCommand> getMenuCommands()
   {
      // A single Home command, with shortcut keys 1 and h, that returns to the home activity.
      final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
      commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', lu.dralera.R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable()
      {
         @Override
         public void run()
         {
            getAggregate().goToHomeActivity();
         }
      }));
      return commands;
   }

   /**
    * {@inheritDoc}
    */
   public void onClick(View view)
   {
      if (view == summaryLayout)
      {
         // Reopens the introduction with the start button hidden on its last panel, so from there
         // it ends only through the close action.
         startActivity(new Intent(getApplicationContext(), FirstTimeActivity.class).putExtra(FirstTimeActivity.DISMISS_START_BUTTON, true));
      }
      else if (view == faqButton)
      {
         // The FAQ and terms entries both open ContentsActivity and differ only in the content
         // prefix and the title.
         startActivity(new Intent(getApplicationContext(), ContentsActivity.class).putExtra(ContentsActivity.CONTENT_PREFIX, "android-mws-FAQ-Appli-01").putExtra(ContentsActivity.TITLE,
               getString(R.string.Info_faq)));
      }
      else if (view == askButton)
      {
         // The chosen entry picks the recipient and the subject: index 0 uses the application
         // support pair, and any other index uses the other pair.
         new AlertDialog.Builder(this).setTitle(getTitle()).setItems(getResources().getStringArray(R.array.Info_askQuestionEntries), new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               // ACTION_SEND with the message/rfc822 type targets apps that handle e-mail
               // messages.
               final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND).setType("message/rfc822").putExtra(android.content.Intent.EXTRA_EMAIL,
                     new String[] { which == 0 ? "app-support@mail.example" : "contact@mail.example" })
                     .putExtra(android.content.Intent.EXTRA_SUBJECT,
                           getString(which == 0 ? R.string.Info_askQuestionApplicationSubject : R.string.Info_askQuestionDraleraDirectSubject));
               try
               {
                  startActivity(emailIntent);
               }
               catch (ActivityNotFoundException exception)
               {
                  // No application is able to send the e-mail
               }
            }
         }).show();
      }
      else if (view == rateButton)
      {
         try
         {
            // Opens the store listing for this app's own package name; nothing happens when no app
            // handles the market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName())));
         }
         catch (ActivityNotFoundException exception)
         {
            // No market application is installed
         }
      }
      else if (view == eulaButton)
      {
         startActivity(new Intent(getApplicationContext(), ContentsActivity.class).putExtra(ContentsActivity.CONTENT_PREFIX, "android-mws-CGV-01").putExtra(ContentsActivity.TITLE,
               getString(R.string.Info_eulaTitle)));
      }
   }

}
