/*
 * Stand-in for AndroidX WorkManager's OneTimeWorkRequest (WorkManager is not served by the
 * registries reached here).
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {

    final Class<? extends Worker> workerClass;
    final long initialDelayMillis;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, long initialDelayMillis) {
        this.workerClass = workerClass;
        this.initialDelayMillis = initialDelayMillis;
    }

    public static final class Builder {

        private final Class<? extends Worker> workerClass;
        private long initialDelayMillis;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            this.initialDelayMillis = unit.toMillis(duration);
            return this;
        }

        /**
         * The built request holds only the worker class and delay, unlike WorkManager's, which
         * also carries an id, tags and constraints.
         */
        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, initialDelayMillis);
        }
    }
}
