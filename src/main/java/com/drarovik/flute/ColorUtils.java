/*
 * Answers theme colour questions with fixed values: index 0, and the application label read
 * through the package manager.
 */
package com.drarovik.flute;

import android.content.Context;

/**
 * The app's theme colour set and its label.
 */
final class ColorUtils
{
  private ColorUtils()
  {
  }

  /** Index of the theme colour set in use; the app has one. */
  static int getThemeColorIndex(Context context)
  {
    return 0;
  }

  /** Label of the theme colour set at index: the app's name. */
  static String getLabel(Context context, int index)
  {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
