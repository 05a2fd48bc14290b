/*
 * Provides the base for the app's screens. onCreate lets the platform restore the activity, then
 * asks the subclass to set its layout through the no-argument setContentView() hook. After that,
 * when a support action bar exists and the toolbar is enabled, it shows the Up arrow only if
 * isParentReachable() answers true. Subclasses supply parent class names, analytics labels and
 * content; toolbar, window color and detail hooks have defaults they may override.
 */
package com.drarovik.flute;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook and
 * sets up the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Answers whether a parent screen can be reached from a screen, from the class names the
   * screen lists as its parents.
   */
  public static class ParentChecker
  {
    /**
     * Returns true at the first listed name that Class.forName can load. A screen that is not an
     * AndromoActivity, a null name array, or names that all fail to load give false.
     */
    boolean isReachable(Activity activity, String style)
    {
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
      if (classNames == null) {
        return false;
      }
      for (String className : classNames) {
        try {
          Class.forName(className);
          return true;
        } catch (ClassNotFoundException e) {
          // Not a screen of this app
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The subclass layout is set before the action bar is read, so its content is in place when
    // the Up arrow is configured.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isToolbarEnabled()) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  /** Sets the screen's content view. */
  protected abstract void setContentView();

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected String getActivityTypeForAnalyticsDummyGuard()
  {
    return null;
  }

  /**
   * Called with the toolbar's colour swatch (-1 for none) and the control colour (-1 to take it
   * from the toolbar theme).
   */
  protected void onToolbarSwatchReady(int swatchColor, int color)
  {
  }

  /** Called when ads may be loaded late. */
  public void onDelayedAdLoad()
  {
  }

  /**
   * Returns true without inflating anything; subclasses end their own menu creation with this
   * call.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
  {
    return true;
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }
}
