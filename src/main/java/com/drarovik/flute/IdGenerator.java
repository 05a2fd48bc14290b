/*
 * The first id is 1, and incrementAndGet keeps ids distinct across threads.
 */
package com.drarovik.flute;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the process, e.g. PendingIntent request codes.
 */
final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator()
  {
  }

  static int next()
  {
    return lastId.incrementAndGet();
  }
}
