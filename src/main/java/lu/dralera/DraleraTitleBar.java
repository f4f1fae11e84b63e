package lu.dralera;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

final class DraleraTitleBar
    extends TitleBar
{

   /**
    * The key to the context bundle sent within the incoming {@link Intent}.
    */
   public final static String CONTEXT_BUNDLE = "contextBundle";

   /**
    * The key associated to the boolean to check whether the activity should finish whenever the Dralera action is sent.
    */
   public final static String FINISH_ON_FINISH_ACTION = "finishOnFinishAction";

   /**
    * The action that leads to close the Dralera application.
    */
   public final static String FINISH_ACTION = "finishAction";

   /**
    * Title bar aggregate that can also finish its activity when the finish action is broadcast.
    */
   static final class DraleraTitleBarAggregate
       extends TitleBar.TitleBarAggregate
   {

      public DraleraTitleBarAggregate(Activity activity, boolean customTitleSupported, Intent homeActivityIntent)
      {
         super(activity, customTitleSupported, homeActivityIntent);
      }

      @Override
      public IntentFilter getIntentFilter()
      {
         IntentFilter intentFilter = super.getIntentFilter();
         Bundle contextBundle = getActivity().getIntent().getBundleExtra(DraleraTitleBar.CONTEXT_BUNDLE);
         // Only activities whose context bundle carries the flag set to true listen for the finish
         // action, so the broadcast leaves the other activities open.
         if (contextBundle != null && contextBundle.getBoolean(DraleraTitleBar.FINISH_ON_FINISH_ACTION, false) == true)
         {
            intentFilter.addAction(DraleraTitleBar.FINISH_ACTION);
         }
         return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
         if (DraleraTitleBar.FINISH_ACTION.equals(intent.getAction()))
         {
            // The finish action is handled here and never reaches the parent handling.
            getActivity().finish();
         }
         else
         {
            // this is not the Dralera action, so we just let the hierarchy handle the received action
            super.onReceive(intent);
         }
      }

   }

   /**
    * Adds the context bundle (so containing the stack information and such) held within the originating intent, so that this stack is always kept in
    * memory.
    */
   public static Intent enrichIntent(Activity currentActivity, Intent intentToEnrich)
   {
      // Passing the context bundle on to the next intent carries the finish flag down the chain of
      // activities; without a bundle the intent is returned unchanged.
      Bundle contextBundle = currentActivity.getIntent().getBundleExtra(DraleraTitleBar.CONTEXT_BUNDLE);
      if (contextBundle != null)
      {
         addContextBundle(intentToEnrich, contextBundle);
      }
      return intentToEnrich;
   }

   public static Intent addContextBundle(Intent intentToEnrich, Bundle contextBundle)
   {
      return intentToEnrich.putExtra(DraleraTitleBar.CONTEXT_BUNDLE, contextBundle);
   }

   @Override
   protected TitleBarAggregate newTitleBarAggregate(Activity activity, Intent homeActivityIntent, boolean customTitleSupported)
   {
      return new DraleraTitleBarAggregate(activity, customTitleSupported, homeActivityIntent);
   }

   /**
    * Establishes the boolean to check whether the activity should finish whenever the Dralera action is sent.
    */
   public static void setFinishOnFinishAction(Bundle contextBundle)
   {
      // The bundle must not be null; it is changed in place.
      contextBundle.putBoolean(FINISH_ON_FINISH_ACTION, true);
   }

}
