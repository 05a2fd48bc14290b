/*
 * Reads values from a Context's theme: resource ids through resolveAttribute and colours through
 * obtainStyledAttributes. getThemedContext wraps a context in another theme so the colour methods
 * can read that theme instead of the caller's.
 */
package com.drarovik.flute;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes and the colours of the toolbar theme.
 */
final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
  static int getResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // Passing true follows references, so an attribute that points at another attribute yields the
    // final resource id.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  static Context getThemedContext(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The main foreground colour of a theme. */
  static int getPrimaryColor(Context themed)
  {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /** The dimmer foreground colour of a theme, or primaryColor when the theme has none. */
  static int getIndicatorColor(Context themed, int primaryColor)
  {
    TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
    // hasValue tells an unset attribute from a set one, so the fallback is primaryColor rather
    // than 0.
    int color = values.hasValue(0) ? values.getColor(0, primaryColor) : primaryColor;
    // The array is recycled only after the read, since it can't be used once recycled.
    values.recycle();
    return color;
  }

  /** The colour a theme attribute holds, 0 when it holds none. */
  static int resolveColor(Context context, int attr)
  {
    TypedArray values = context.obtainStyledAttributes(new int[]{attr});
    int color = values.getColor(0, 0);
    values.recycle();
    return color;
  }
}
