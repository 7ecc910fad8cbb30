// Stand-in for androidx.work's PeriodicWorkRequest: a worker class and its repeat interval.
package androidx.work

import java.util.concurrent.TimeUnit

class PeriodicWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val intervalMillis: Long,
) {
    class Builder(
        private val workerClass: Class<out ListenableWorker>,
        private val repeatInterval: Long,
        private val repeatIntervalUnit: TimeUnit,
    ) {
        fun build() = PeriodicWorkRequest(workerClass, repeatIntervalUnit.toMillis(repeatInterval))
    }
}
