/*
 * Runs as an AsyncTask: deletion happens in doInBackground, and the result goes to an optional
 * listener in onPostExecute.
 */
package com.drarovik.flute;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  interface ResultListener
  {
    void onResult(boolean success);
  }

  private final ResultListener listener;

  FileDeleteTask(ResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A failed delete counts only if the file still exists, so a path that is already gone
      // counts as success; an empty path list gives true.
      if (!file.delete() && file.exists()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (listener != null) {
      listener.onResult(success);
    }
  }
}
