// Stand-in for androidx.work's Worker: a worker whose doWork runs synchronously on a background
// thread that WorkManager gives it.
package androidx.work

import android.content.Context

abstract class Worker(context: Context, workerParams: WorkerParameters) :
    ListenableWorker(context, workerParams) {

    abstract fun doWork(): Result
}
