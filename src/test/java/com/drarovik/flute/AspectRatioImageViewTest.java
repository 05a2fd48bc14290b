/*
 * Checks AspectRatioImageView's measuring under Robolectric. measure builds a view with the given
 * aspectMode, a 200 by 100 bitmap and 5-pixel padding on every side. It places the view at
 * MATCH_PARENT in a FrameLayout and measures the layout at exact sizes. The tests then compare the
 * measured sizes with values worked out from the bitmap's 2:1 ratio.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  private AspectRatioImageView measure(String mode, int width, int height)
  {
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build();
    AspectRatioImageView view = new AspectRatioImageView(context, attrs);
    view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    view.setPadding(5, 5, 5, 5);
    FrameLayout layout = new FrameLayout(context);
    // MATCH_PARENT under exact specs hands the view the full size, which its aspect mode then
    // trims.
    layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    return view;
  }

  @Test
  public void measuresToTheDrawableRatio()
  {
    // Width 310 leaves 300 inside the padding; the 2:1 bitmap needs 150 of height, plus 10 of
    // padding makes 160.
    AspectRatioImageView byWidth = measure("heightFromWidth", 310, 1000);
    assertEquals(310, byWidth.getMeasuredWidth());
    assertEquals(160, byWidth.getMeasuredHeight());

    // Height 110 leaves 100 inside; twice that is 200, plus padding makes 210.
    AspectRatioImageView byHeight = measure("widthFromHeight", 1000, 110);
    assertEquals(210, byHeight.getMeasuredWidth());
    assertEquals(110, byHeight.getMeasuredHeight());

    // With both modes the smaller fit wins: width 410 would ask for height 210, more than 110, so
    // the height limits and the size matches the case above.
    AspectRatioImageView fit = measure("heightFromWidth|widthFromHeight", 410, 110);
    assertEquals(210, fit.getMeasuredWidth());
    assertEquals(110, fit.getMeasuredHeight());
  }

  @Test
  public void measuresWhenNoAncestorHasTheLimitId()
  {
    // An id that no ancestor has must still leave the view measured at the exact width it was
    // given.
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.limitParent, "@android:id/button1")
      .addAttribute(R.attr.widthRatio, "0.5").build();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    activity.setContentView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    assertEquals(300, view.getMeasuredWidth());
  }
}
