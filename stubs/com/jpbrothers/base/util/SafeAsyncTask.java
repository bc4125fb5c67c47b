// Stand-in for the maker's base library (not available): AsyncTask base for the app's background jobs.
package com.jpbrothers.base.util;

import android.os.AsyncTask;

/**
 * The plain AsyncTask contract: doInBackground on a worker thread, onProgressUpdate and
 * onPostExecute on the main thread. Subclasses may extend it raw (Object parameters).
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
