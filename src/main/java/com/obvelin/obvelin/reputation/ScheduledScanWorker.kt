package com.obvelin.obvelin.reputation

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background job that refreshes the local threat-intel feed and records the run in
 * [ScanHistory]. Any failure makes WorkManager retry the job later.
 */
class ScheduledScanWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result = try {
        val summary = ThreatIntelUpdater(applicationContext).update()
        ScanHistory.append(
            applicationContext,
            ScanHistory.Record(
                target = "scheduled",
                timestampMillis = System.currentTimeMillis(),
                entriesScanned = summary.domainCount + summary.hashCount + summary.ipCount,
                findingsCount = 0,
            )
        )
        Result.success()
    } catch (t: Throwable) {
        // Catching Throwable means any failure, in the feed update or in the history append, asks
        // WorkManager to retry; this worker never returns failure.
        Result.retry()
    }

    companion object {
        const val WORK_NAME = "obvelin_scheduled_scan"
    }
}
