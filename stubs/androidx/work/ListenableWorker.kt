// Stand-in for androidx.work's ListenableWorker, which no registry reachable here serves.
// A small working replacement: only the members this app calls.
package androidx.work

import android.content.Context

abstract class ListenableWorker(context: Context, @Suppress("UNUSED_PARAMETER") workerParams: WorkerParameters) {

    val applicationContext: Context = context.applicationContext

    /** What a run of the worker asks of [WorkManager]. */
    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success
            @JvmStatic fun retry(): Result = Retry
        }
    }
}
