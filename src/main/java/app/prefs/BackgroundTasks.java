/*
 * Runs work on the shared AppConstants.threadPool through a private AsyncTask wrapper, AsyncJob.
 * AsyncJob calls either a Job or a Callback's background step off the main thread. For a Callback
 * only, it then calls onComplete on the main thread. runAction and runDelayed build Callbacks on
 * top of runTask, and callAndWait turns a Job into a blocking call that returns a value or
 * rethrows its error. Exceptions inside AsyncJob are logged and swallowed rather than passed to
 * the caller.
 */
package app.prefs;

import android.os.AsyncTask;

import app.common.AppConstants;
import app.util.Utils;

import java.util.concurrent.CountDownLatch;

public class BackgroundTasks {
    public static void runJob(Job job) {
        // Job only: nothing runs after completion, since onPostExecute acts only on a callback.
        AsyncJob t = new AsyncJob();
        t.job = job;
        t.callback = null;
        t.executeOnExecutor(AppConstants.threadPool);
    }

    public static void runTask(Callback callback) {
        AsyncJob t = new AsyncJob();
        t.job = null;
        t.callback = callback;
        t.executeOnExecutor(AppConstants.threadPool);
    }

    public static void runAction(Action action) {
        // The background step is empty, so the action runs on the main thread once the task has
        // passed through the pool.
        runTask(new Callback() {
            @Override
            public void onComplete() {
                action.run();
            }

            @Override
            public void runInBackground() { }
        });
    }

    public static void runDelayed(long millis, Action action) {
        runTask(new Callback() {
            @Override
            public void runInBackground() {
                // An interrupted sleep is ignored, so the action still runs, just earlier than
                // asked.
                try {
                    Thread.sleep(millis);
                } catch (Exception err) {}
            }

            @Override
            public void onComplete() {
                action.run();
            }
        });
    }

    public static Object callAndWait(ResultCallable callable) throws Exception {
        // A count of one: the caller blocks until the pooled job counts down in its finally block,
        // which happens on success and on failure alike.
        CountDownLatch latch = new CountDownLatch(1);

        class ResultHolder implements Job {
            private Object result = null;
            private Exception error = null;
            @Override
            public void execute() {
                try {
                    result = callable.call();
                } catch (Exception err) {
                    // Caught here so AsyncJob does not log and drop it; the caller rethrows it
                    // after the wait.
                    error = err;
                } finally {
                    latch.countDown();
                }
            }
        }

        ResultHolder resultHolder = new ResultHolder();
        runJob(resultHolder);

        // wait for finish
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw e;
        }

        // countDown happens-before await returns, so the pool thread's writes to result and error
        // are visible here.
        if(resultHolder.error != null) {
            throw resultHolder.error;
        }

        return resultHolder.result;
    }

    public interface Callback {
        void runInBackground();
        void onComplete();
    }

    public interface Job {
        void execute();
    }

    public interface ResultCallable {
        Object call() throws Exception;
    }

    public interface Action {
        void run();
    }

    private static class AsyncJob extends AsyncTask<Void, Void, Void> {
        private Job job = null;
        private Callback callback = null;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A job takes precedence; the public entry points set only one of the two fields.
                if (job != null) {
                    job.execute();
                } else if (callback != null) {
                    callback.runInBackground();
                }
            } catch (Exception err) {
                Utils.logThrowable(err);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            // Runs on the main thread; skipped for runJob, whose callback is null.
            if(callback != null) {
                try {
                    callback.onComplete();
                } catch (Exception err) {
                    Utils.logThrowable(err);
                }
            }
        }

    }
}
