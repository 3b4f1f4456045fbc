/*
 * Stand-in for AndroidX WorkManager's Worker (WorkManager is not served by the registries reached
 * here): the stand-in WorkManager creates the worker class and runs doWork() when its delay has passed.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final Context applicationContext;

    public Worker(Context context, WorkerParameters workerParams) {
        this.applicationContext = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public abstract Result doWork();

    public static final class Result {

        private static final Result SUCCESS = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }
    }
}
