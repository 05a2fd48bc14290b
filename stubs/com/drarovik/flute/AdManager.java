/*
 * Exposes only static banner and refresh entry points, and its private constructor prevents
 * instances.
 */
package com.drarovik.flute;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and does nothing.
 */
final class AdManager
{
  private AdManager()
  {
  }

  static void loadBanner(Activity activity, LinearLayout container)
  {
  }

  static void refresh()
  {
  }
}
