/*
 * Formats milliseconds as minutes and zero-padded seconds, using Locale.US so the digits are
 * always ASCII.
 */
package com.drarovik.flute;

import java.util.Locale;

/**
 * Formats playing times.
 */
final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  /** Milliseconds as minutes and seconds, e.g. 65000 as "1:05". */
  static String format(int millis)
  {
    int seconds = millis / 1000;
    // Minutes never wrap into hours, so 3600000 gives 60:00.
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
