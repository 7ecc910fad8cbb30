/*
 * Scans user-picked content URIs and returns one result map per file with its hashes, a verdict
 * and a reason. scan passes each URI to scanOne. scanOne reads the name and size from the
 * ContentResolver, then streams the file once. Every chunk goes to both digests and an
 * EicarMatcher, while the first 4 bytes and up to PATTERN_SCAN_CAP head bytes are kept. After the
 * stream closes, these drive the signature, blocklist and masquerading checks, and a ZIP may be
 * reopened for a second pass. Fixed priority lists then pick the verdict and reason.
 */
package com.obvelin.obvelin.reputation

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.security.MessageDigest

/**
 * File scanner for the Scan tool. Resolves each picked URI via the
 * ContentResolver, then — in a single streaming pass — computes
 * SHA-256 + MD5 and runs:
 *
 *  - the EICAR test-signature matcher,
 *  - the offline [SignatureEngine] pattern signatures,
 *  - the on-device blocklist by hash,
 *  - a magic-bytes "executable disguised as a document" (masquerading) check.
 */
class FileScanner(private val context: Context) {

    /**
     * Lazy, so the shared blocklist is first fetched when scanOne needs it, not when the scanner
     * is built.
     */
    private val reputation by lazy { HashBlocklist.shared(context) }

    /**
     * Entries are written out by name, and scan counts threats by comparing against the string
     * "MALICIOUS", so renaming an entry changes the reported threatCount.
     */
    enum class Verdict { CLEAN, REVIEW, MALICIOUS }

    fun scan(uris: List<Uri>): Map<String, Any> {
        val startedAt = System.currentTimeMillis()
        // Any exception in scanOne, such as an unopenable stream, drops that URI from "files", so
        // the list can be shorter than uris.
        val files = uris.mapNotNull { runCatching { scanOne(it) }.getOrNull() }
        return mapOf(
            "startedAt" to startedAt,
            "completedAt" to System.currentTimeMillis(),
            "files" to files,
            "threatCount" to files.count { it["verdict"] == "MALICIOUS" },
        )
    }

    private fun scanOne(uri: Uri): Map<String, Any?> {
        // sizeBytes is -1 when the provider reports no size.
        val (name, sizeBytes) = metadata(uri)

        val sha256 = MessageDigest.getInstance("SHA-256")
        val md5 = MessageDigest.getInstance("MD5")
        val eicar = EicarMatcher()
        // Buffer of the file's first bytes, used for the pattern-signature
        // scan, capped at PATTERN_SCAN_CAP.
        val head = ByteArray(PATTERN_SCAN_CAP)
        var headLen = 0
        var totalBytes = 0L
        val magic = ByteArray(4)
        var magicLen = 0

        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("File stream could not be opened.")
        stream.use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            // The loop stops when read returns -1, and each read count goes to every consumer, so
            // all of them see the same bytes in the same order.
            while (input.read(buffer).also { read = it } >= 0) {
                sha256.update(buffer, 0, read)
                md5.update(buffer, 0, read)
                eicar.update(buffer, read)
                // Example: if the first read returns 3 bytes, take is 3, and on the next read take
                // is min(1, read). So magic holds the file's first four bytes whatever the chunk
                // sizes are.
                if (magicLen < 4) {
                    val take = minOf(4 - magicLen, read)
                    System.arraycopy(buffer, 0, magic, magicLen, take)
                    magicLen += take
                }
                // Past 4 MB, bytes are still hashed and EICAR-matched, but the pattern scan sees
                // only this head.
                if (headLen < PATTERN_SCAN_CAP) {
                    val take = minOf(PATTERN_SCAN_CAP - headLen, read)
                    System.arraycopy(buffer, 0, head, headLen, take)
                    headLen += take
                }
                totalBytes += read
            }
        }

        val sha256Hex = sha256.digest().toHex()
        val md5Hex = md5.digest().toHex()

        // headLen is passed because head is always allocated at full cap and may be only partly
        // filled.
        val signatures = SignatureEngine.scan(head, headLen)
        // Only the first HIGH hit and the first MEDIUM hit affect the verdict, while every hit's
        // rule name is reported.
        val highHit = signatures.firstOrNull { it.rule.severity == SignatureEngine.Severity.HIGH }
        val suspiciousHit = signatures.firstOrNull { it.rule.severity == SignatureEngine.Severity.MEDIUM }
        val disguised = isPeDisguisedAsDocument(name, magic, magicLen)
        val hashMalicious = reputation.isMalicious(sha256Hex) || reputation.isMalicious(md5Hex)

        // Deep ZIP inspection of the archive's entries; any failure leaves
        // the file without archive findings.
        val zip = run {
            // The first stream has been consumed and closed, so ZIP inspection opens a fresh one.
            if (!ZipInspector.looksLikeZip(magic, magicLen)) return@run null
            // Skipped when the file is already convicted by hash or EICAR.
            if (hashMalicious || eicar.found) return@run null
            runCatching {
                context.contentResolver.openInputStream(uri)?.use {
                    ZipInspector.scan(it, reputation)
                }
            }.getOrNull()
        }
        // A missing ZIP result, whether the file is not a ZIP, the scan was skipped or it failed,
        // counts as zero threats.
        val archiveMaliciousCount = zip?.threatCount ?: 0
        val malwareInsideArchive = archiveMaliciousCount > 0
        val firstMaliciousEntry = zip?.findings?.firstOrNull { it.verdict == Verdict.MALICIOUS }

        // The first true branch wins, with all MALICIOUS conditions ahead of REVIEW. Example: an
        // "MZ" file named notes.txt with a MEDIUM hit is MALICIOUS.
        val verdict = when {
            eicar.found -> Verdict.MALICIOUS
            hashMalicious -> Verdict.MALICIOUS
            highHit != null -> Verdict.MALICIOUS
            disguised -> Verdict.MALICIOUS
            malwareInsideArchive -> Verdict.MALICIOUS
            suspiciousHit != null -> Verdict.REVIEW
            isRiskyType(name) -> Verdict.REVIEW
            zip?.blockedReason != null -> Verdict.REVIEW
            else -> Verdict.CLEAN
        }

        // This order differs from the verdict's order: disguise is checked before a HIGH hit, and
        // a blocked archive before a MEDIUM hit. So a blocked ZIP with a MEDIUM hit gets REVIEW
        // with the blockedReason text.
        val reason = when {
            eicar.found -> "EICAR anti-malware test signature detected"
            hashMalicious -> "Matches a known-malware hash"
            disguised -> "Windows executable disguised with a document/image extension"
            highHit != null -> highHit.rule.description
            malwareInsideArchive -> {
                val entry = firstMaliciousEntry?.entry ?: "entry"
                val why = firstMaliciousEntry?.reason ?: "threat"
                "Malware inside archive: $entry — $why"
            }
            zip?.blockedReason != null -> zip.blockedReason
            suspiciousHit != null -> suspiciousHit.rule.description
            isRiskyType(name) -> "Executable or script file — verify the source before opening"
            else -> "No known threat found"
        }

        return mapOf(
            "uri" to uri.toString(),
            "name" to name,
            "sizeBytes" to (if (sizeBytes >= 0) sizeBytes else totalBytes),
            "sha256" to sha256Hex,
            "md5" to md5Hex,
            "verdict" to verdict.name,
            "reason" to reason,
            "signatures" to signatures.map { it.rule.name },
            "archiveEntriesScanned" to (zip?.entriesScanned ?: 0),
        )
    }

    // ---------------------------------------------------------------------
    // Detectors
    // ---------------------------------------------------------------------

    /** A Windows PE executable ("MZ") carrying a benign document/image extension. */
    private fun isPeDisguisedAsDocument(name: String, magic: ByteArray, magicLen: Int): Boolean {
        // With fewer than 2 bytes read, as for an empty file, the check returns false.
        if (magicLen < 2 || magic[0] != 0x4D.toByte() || magic[1] != 0x5A.toByte()) return false
        val lower = name.lowercase()
        return DOC_EXTENSIONS.any { lower.endsWith(it) }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private fun metadata(uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        // A failed query leaves the fallback name and a size of -1.
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIdx >= 0 && !cursor.isNull(nameIdx)) name = cursor.getString(nameIdx)
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                }
            }
        }
        return name to size
    }

    private fun isRiskyType(name: String): Boolean {
        val lower = name.lowercase()
        return RISKY_EXTENSIONS.any { lower.endsWith(it) }
    }

    /**
     * Each byte becomes two lowercase hex digits, so 0x0F gives "0f", SHA-256 gives 64 characters
     * and MD5 gives 32. These strings are the blocklist keys.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * This full buffer is allocated for every scanned file, whatever its size.
         */
        private const val PATTERN_SCAN_CAP = 4 * 1024 * 1024 // 4 MB of head buffer

        /**
         * Matched against the lowercased name, so SETUP.EXE counts as risky.
         */
        private val RISKY_EXTENSIONS = listOf(
            ".apk", ".exe", ".msi", ".bat", ".cmd", ".sh", ".js", ".jar",
            ".scr", ".vbs", ".ps1", ".dll", ".com",
        )
        private val DOC_EXTENSIONS = listOf(
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
            ".txt", ".jpg", ".jpeg", ".png", ".gif", ".rtf",
        )
    }
}
