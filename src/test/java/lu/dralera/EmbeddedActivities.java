package lu.dralera;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric cannot launch an activity through the activity thread, as LocalActivityManager does for the screens that an activity
 * group embeds: this one builds them with Robolectric, each once per identifier, and keeps the current one.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities
{

  /**
   * One embedded screen per identifier. Starting an identifier again reuses its activity, ignores
   * the new intent and runs no lifecycle step.
   */
  private final Map<String, Activity> activities = new HashMap<String, Activity>();

  private Activity current;

  @Implementation
  protected Window startActivity(String id, Intent intent)
      throws ClassNotFoundException
  {
    current = activities.get(id);
    if (current == null)
    {
      @SuppressWarnings("unchecked")
      final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
      // The full lifecycle up to resume runs before the window is returned, so the group gets a
      // window whose views are created and resumed.
      current = controller.create().start().postCreate(null).resume().get();
      activities.put(id, current);
    }
    return current.getWindow();
  }

  @Implementation
  protected Activity getCurrentActivity()
  {
    return current;
  }

}
