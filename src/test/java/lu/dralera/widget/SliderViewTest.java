/*
 * Inflates the product list slider layout in a bare activity and checks how SliderView arranged
 * its children from the layout. It then sets the toggle button and clicks it twice, counting the
 * listener's before-show and before-hide calls.
 */
package lu.dralera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lu.dralera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderViewTest
{

  @Test
  public void sliderBuiltFromItsLayoutAttributesTogglesFromItsButton()
  {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final SliderView sliderView = (SliderView) LayoutInflater.from(activity).inflate(R.layout.product_list_slider, null);

    // The slider row comes first, holding the filters header at 80 % of the width; the main layout second
    assertEquals(2, sliderView.getChildCount());
    final ViewGroup sliderRow = (ViewGroup) sliderView.getChildAt(0);
    final ViewGroup shownPart = (ViewGroup) sliderRow.getChildAt(1);
    assertNotNull(shownPart.findViewById(R.id.tv_filters_header_title));
    assertEquals(0.8f, ((LinearLayout.LayoutParams) shownPart.getLayoutParams()).weight, 0.0001f);
    assertNotNull(sliderView.getChildAt(1).findViewById(R.id.header_edit_text));

    // One counter per before-callback, in an array so the anonymous listener can increment them.
    final int[] calls = new int[2];
    sliderView.setSliderListener(new SliderView.SliderListener()
    {
      public void onBeforeShowSlider()
      {
        calls[0]++;
      }

      public void onBeforeHideSlider()
      {
        calls[1]++;
      }

      public void onAfterShowSlider()
      {
      }

      public void onAfterHideSlider()
      {
      }
    });
    // The button lives in the main layout and must be set before getButtonActivatingSlider returns
    // something to click.
    sliderView.setButtonActivatingSlider(sliderView.getChildAt(1).findViewById(R.id.header_slider_button));
    assertFalse(sliderView.isSliderShown());
    sliderView.getButtonActivatingSlider().performClick();
    assertTrue(sliderView.isSliderShown());
    sliderView.getButtonActivatingSlider().performClick();
    assertFalse(sliderView.isSliderShown());
    // One show and one hide each called their before-callback exactly once.
    assertEquals(1, calls[0]);
    assertEquals(1, calls[1]);
  }

}
