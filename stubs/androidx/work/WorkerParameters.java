/*
 * Stand-in for AndroidX WorkManager's WorkerParameters (WorkManager is not served by the registries
 * reached here). It carries nothing that the worker reads.
 */
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {
    }
}
