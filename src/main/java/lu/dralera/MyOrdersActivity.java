/*
 * Lists the signed-in user's orders fetched from the service, grouped into a current section and a
 * former section, each opened by a header row. retrieveBusinessObjectsList builds the rows,
 * OrderItemWrapper binds each order through OrderItemAttributes, and tapping a row opens
 * MyOrderDetailActivity with the order UID. Orders whose status is the cancelled code appear in
 * neither section.
 */
package lu.dralera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvLightOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.dralera.ws.DraleraServices;

/**
 * The activity that lists the user's current and former orders.
 */
public final class MyOrdersActivity
    extends DraleraListActivity
    implements DraleraApplication.RequiresAuthentication
{

   /**
    * Intent extra key under which a tapped order's UID is handed to MyOrderDetailActivity.
    */
   public final static String ORDER_UID_EXTRA = "OrderId";

   /**
    * Status codes compared against SrvLightOrder.getStatus(); any other status counts as a current
    * order.
    */
   public final static int CANCELLED_ORDER_STATUT = 0;

   public final static int FORMER_ORDER_STATUT = 1;

   @Override
   public void onRetrieveDisplayObjects()
   {
      super.onRetrieveDisplayObjects();
      // Runs after super has created the wrapped list view, which these calls need.
      getWrappedListView().getListView().setFastScrollEnabled(true);
      getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
      // A transparent cache color hint lets the list background drawable show through while the
      // list scrolls.
      getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
   }

   @Override
   public int getViewTypeCount()
   {
      // Must cover every view type used by the rows; order rows use type 0.
      return 3;
   }

   @Override
   public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
   {
      final List<SrvLightOrder> orders;
      try
      {
         // Any failure of the service call is rethrown as BusinessObjectUnavailableException so
         // the life cycle handles it.
         orders = DraleraServices.getInstance().getLightOrders();
      }
      catch (Exception exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }

      final List<SmartAdapters.BusinessViewWrapper<?>> result = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();

      // Adds the current-orders header once, and only if at least one current order exists; break
      // stops after the first match.
      for (SrvLightOrder order : orders)
      {
         if (order.getStatus() != FORMER_ORDER_STATUT && order.getStatus() != CANCELLED_ORDER_STATUT)
         {
            result.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrders_actualOrdersLabel)));
            break;
         }
      }
      // Current orders keep the order returned by the service. For statuses [1, 3, 0] the result
      // is: current header, order 3, former header, order 1; the status-0 order is dropped.
      for (SrvLightOrder order : orders)
      {
         if (order.getStatus() != FORMER_ORDER_STATUT && order.getStatus() != CANCELLED_ORDER_STATUT)
         {
            result.add(new OrderItemWrapper(order));
         }
      }
      // Same pattern for the former section: one header, only if some order has the former status.
      for (SrvLightOrder order : orders)
      {
         if (order.getStatus() == FORMER_ORDER_STATUT)
         {
            result.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrders_formerOrdersLabel)));
            break;
         }
      }
      for (SrvLightOrder order : orders)
      {
         if (order.getStatus() == FORMER_ORDER_STATUT)
         {
            result.add(new OrderItemWrapper(order));
         }
      }
      return result;
   }

   private final static class OrderItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvLightOrder>
   {

      public OrderItemWrapper(SrvLightOrder order)
      {
         // Every order row uses view type 0 and the myorders_item layout.
         super(order, 0, R.layout.myorders_item);
      }

      /**
       * Lets a caller choose a different view type and layout for the same binding logic.
       */
      protected OrderItemWrapper(SrvLightOrder order, int type, int layoutResId)
      {
         super(order, type, layoutResId);
      }

      @Override
      protected Object extractNewViewAttributes(Activity activity, View rootView, SrvLightOrder order)
      {
         // Holds the looked-up child views so each recycled row view is searched only once.
         return new OrderItemAttributes(rootView);
      }

      /**
       * Binds the row through its cached attributes, passing the activity's handler.
       */
      @Override
      protected void updateView(Activity activity, Object attributes, View rootView, SrvLightOrder order, int position)
      {
         ((OrderItemAttributes) attributes).update(((Smarted) activity).getHandler(), order);
      }

      @Override
      public Intent computeIntent(Activity activity, Object attributes, View rootView, SrvLightOrder order, SmartAdapters.ObjectEvent event, int position)
      {
         // Only a click opens the detail screen; every other event is left to the superclass.
         if (event == SmartAdapters.ObjectEvent.Clicked)
         {
            return new Intent(activity, MyOrderDetailActivity.class).putExtra(ORDER_UID_EXTRA, order.getUID());
         }
         return super.computeIntent(activity, attributes, rootView, order, event, position);
      }

   }

   private final static class OrderItemAttributes
   {

      protected final TextView title;

      protected final ImageView statusIcon;

      public OrderItemAttributes(View rootView)
      {
         // Child views are resolved once here and reused by every later update.
         title = (TextView) rootView.findViewById(R.id.title);
         statusIcon = (ImageView) rootView.findViewById(R.id.statusIcon);
      }

      public final void update(Handler handler, SrvLightOrder order)
      {
         final String description;
         final int iconId;
         // Former orders are titled with their creation date, every other status with its UID.
         switch (order.getStatus())
         {
         case FORMER_ORDER_STATUT:
            // Former orders are labelled with their creation date, without the time of day
            final Pattern p = Pattern.compile("([0-1][0-9]|[2][0-3]):([0-5][0-9]):([0-5][0-9])");
            // Each match of a 24-hour hh:mm:ss time is replaced by nothing; text around it,
            // including a separating space, is kept.
            final Matcher m = p.matcher(order.getCreatedDate());
            final StringBuffer sb = new StringBuffer();
            boolean result = m.find();
            while (result)
            {
               m.appendReplacement(sb, "");
               result = m.find();
            }
            // appendTail copies whatever follows the last match, or the whole string when nothing
            // matched.
            m.appendTail(sb);
            description = sb.toString();
            // -1 means no status icon.
            iconId = -1;
            break;

         default:
            description = order.getUID();
            // Only status 7 shows the order icon; any other non-former status shows none.
            if (order.getStatus() == 7)
            {
               iconId = R.drawable.ic_order;
            }
            else
            {
               iconId = -1;
            }
            break;
         }

         // The description is inserted into the MyOrders_orderLabel format string.
         title.setText(title.getContext().getString(R.string.MyOrders_orderLabel, description));

         // GONE, unlike INVISIBLE, also removes the icon's space so the title can use it.
         if (iconId <= 0)
         {
            this.statusIcon.setVisibility(View.GONE);
         }
         else
         {
            this.statusIcon.setVisibility(View.VISIBLE);
            this.statusIcon.setImageResource(iconId);
         }
      }

   }

}
