/*
 * Replacement for droid-fu's BetterAsyncTask, which no registry here serves: the members this
 * project uses. doCheckedInBackground runs off the main thread; then, on the main thread, after
 * gets its result, or handleError gets what it threw.
 */
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {
    private final Context context;
    private Exception error;

    public BetterAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    protected ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception {
        return null;
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }

    protected abstract void after(Context context, ReturnT result);

    protected abstract void handleError(Context context, Exception error);
}
