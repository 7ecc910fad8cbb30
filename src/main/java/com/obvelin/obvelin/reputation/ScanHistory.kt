package com.obvelin.obvelin.reputation

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * On-device history of scan runs, kept as one JSON object per line in a file beside the
 * threat-intel caches.
 */
object ScanHistory {

    private const val HISTORY_FILE = "scan_history.jsonl"

    data class Record(
        val target: String,
        val timestampMillis: Long,
        val entriesScanned: Int,
        val findingsCount: Int,
    )

    /** Appends [record] to the history file. */
    @Synchronized
    fun append(context: Context, record: Record) {
        val dir = File(context.filesDir, "threat_intel").apply { mkdirs() }
        val line = JSONObject()
            .put("target", record.target)
            .put("timestampMillis", record.timestampMillis)
            .put("entriesScanned", record.entriesScanned)
            .put("findingsCount", record.findingsCount)
        File(dir, HISTORY_FILE).appendText("$line\n")
    }
}
