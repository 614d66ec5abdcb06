/*
 * Follows Android's AsyncTask hook pattern: subclasses override the three hooks, and execute runs
 * onPreExecute then doInBackground on a new worker thread. The result is then posted to the main
 * thread for onPostExecute.
 */
package jp.renranex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BaseAsyncTask<T> {
    public void execute() {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new AsyncRunnable());
        // The pool ends its thread once the task has run.
        executor.shutdown();
    }

    /**
     * Works the same as execute: each call creates its own single-thread executor, so separate
     * tasks run side by side rather than queueing.
     */
    public void executeOnExecutor() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    T doInBackground() {
        return null;
    }

    /**
     * Called on the worker thread, not the main thread, so it must not touch views.
     */
    void onPreExecute() {
        return;
    }

    void onPostExecute(T result) {
        return;
    }

    private class AsyncRunnable implements Runnable {
        Handler handler;
        AsyncRunnable() {
            // Built on the calling thread but bound to the main looper, so onPostExecute always
            // runs on the main thread, whichever thread called execute.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            onPreExecute();
            final T result = doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }
    }
}
