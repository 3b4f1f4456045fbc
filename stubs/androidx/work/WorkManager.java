/*
 * Stand-in for AndroidX WorkManager (not served by the registries reached here). Unique work is
 * posted to the main looper with its initial delay; when it is due, the worker class is created and
 * its doWork() runs.
 */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pendingWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new WorkManager(context);
        }
        return instance;
    }

    /** REPLACE drops the pending work of that name. */
    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Runnable replaced = pendingWork.remove(uniqueWorkName);
        if (replaced != null) handler.removeCallbacks(replaced);

        Runnable work = new Runnable() {
            @Override
            public void run() {
                pendingWork.remove(uniqueWorkName, this);
                try {
                    request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters())
                            .doWork();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + request.workerClass, e);
                }
            }
        };
        pendingWork.put(uniqueWorkName, work);
        handler.postDelayed(work, request.initialDelayMillis);
    }
}
