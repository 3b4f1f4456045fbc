/*
 * Stand-in for AndroidX WorkManager's ExistingWorkPolicy (WorkManager is not served by the
 * registries reached here).
 */
package androidx.work;

public enum ExistingWorkPolicy {
    /** Pending work of the same unique name is dropped for the new work. */
    REPLACE
}
