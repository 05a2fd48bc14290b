/*
 * Calls tick on the main thread every 500 ms while running; the first tick comes one interval
 * after start, not at once. Calling start twice still posts only one chain, and stop both clears
 * the flag and removes the pending post, so no tick fires after it.
 */
package com.drarovik.flute;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class Blinker
{
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable step = new Runnable()
  {
    @Override
    public void run()
    {
      if (running) {
        tick.run();
        // Each tick reposts itself after it runs, so each interval is counted from the end of the
        // previous tick.
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    }
  };

  Blinker(Runnable tick)
  {
    this.tick = tick;
  }

  void start()
  {
    if (!running) {
      running = true;
      handler.postDelayed(step, INTERVAL_MILLIS);
    }
  }

  void stop()
  {
    running = false;
    handler.removeCallbacks(step);
  }
}
