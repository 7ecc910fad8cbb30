// Stand-in for androidx.work's WorkManager, which no registry reachable here serves. A small
// working replacement: unique periodic work runs its Worker on a background thread once every
// interval, the first run one interval after it is enqueued. It keeps no state across process
// restarts, and a run that asks to retry simply waits for the next interval.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {

    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkManager").apply { isDaemon = true }
    }
    private val unique = HashMap<String, ScheduledFuture<*>>()

    @Synchronized
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        val running = unique[uniqueWorkName]?.isDone == false
        if (running && existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP) return
        unique[uniqueWorkName] = scheduler.scheduleAtFixedRate(
            { runCatching { (create(request.workerClass) as? Worker)?.doWork() } },
            request.intervalMillis,
            request.intervalMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun create(workerClass: Class<out ListenableWorker>): ListenableWorker =
        workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())

    companion object {
        @Volatile private var instance: WorkManager? = null

        @JvmStatic
        fun getInstance(context: Context): WorkManager =
            instance ?: synchronized(this) {
                instance ?: WorkManager(context.applicationContext).also { instance = it }
            }
    }
}
