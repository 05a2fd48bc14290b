package com.drarovik.flute;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background. A screen keeps the lookup in flight in one field of
 * this type so that it can cancel it.
 */
abstract class TrackInfoTask<P, R>
  extends AsyncTask<P, Void, R>
{
}
