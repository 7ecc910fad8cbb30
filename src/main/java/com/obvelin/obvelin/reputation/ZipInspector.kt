package com.obvelin.obvelin.reputation

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Streams every entry of a ZIP through the content engines — EICAR test detection, the
 * signature heuristics, and the hash blocklist — without writing entries to disk. Nested
 * ZIP/JAR archives are re-scanned in memory with the same checks while [scan]'s depth allows.
 */
object ZipInspector {

    /** Caps against zip bombs: entry count, total expanded bytes, and expansion ratio. */
    private const val MAX_ENTRIES = 2_000
    private const val MAX_TOTAL_UNCOMPRESSED = 512L * 1024 * 1024
    private const val MAX_RATIO = 200L
    /** Leading bytes captured per entry for signature matching. */
    private const val PER_ENTRY_SIGNATURE_CAP = 1 * 1024 * 1024
    /** Largest nested archive re-scanned in memory; bigger nested blobs get hash-only coverage. */
    private const val NESTED_CAP = 16 * 1024 * 1024

    data class Finding(
        val entry: String,
        val verdict: FileScanner.Verdict,
        val reason: String,
    )

    data class Result(
        val findings: List<Finding>,
        val threatCount: Int,
        val entriesScanned: Int,
        /** Non-null when scanning aborted early on a resource/safety cap. */
        val blockedReason: String?,
        /** Expanded bytes read, nested archives and [scan]'s expandedSoFar included. */
        val totalUncompressed: Long,
    )

    /** True when [leading] begins with the ZIP local-file-header magic `PK\x03\x04`. */
    fun looksLikeZip(leading: ByteArray, length: Int): Boolean =
        length >= 4 &&
            leading[0] == 0x50.toByte() && leading[1] == 0x4B.toByte() &&
            leading[2] == 0x03.toByte() && leading[3] == 0x04.toByte()

    fun scan(input: InputStream, reputation: HashBlocklist?, depth: Int = 1, expandedSoFar: Long = 0L): Result {
        val findings = mutableListOf<Finding>()
        var entriesScanned = 0
        var totalUncompressed = expandedSoFar
        var blockedReason: String? = null

        /**
         * Closing the ZipInputStream also closes the caller's input stream.
         */
        ZipInputStream(input).use { zip ->
            while (true) {
                val zipEntry = zip.nextEntry ?: break
                if (zipEntry.isDirectory) continue
                // Directories are not counted. The entry past MAX_ENTRIES aborts the scan before
                // any of its bytes are read.
                entriesScanned++
                if (entriesScanned > MAX_ENTRIES) {
                    blockedReason = "Archive has too many entries (possible zip bomb)"
                    break
                }

                val sha256 = MessageDigest.getInstance("SHA-256")
                val md5 = MessageDigest.getInstance("MD5")
                val eicar = EicarMatcher()
                val leading = ByteArray(PER_ENTRY_SIGNATURE_CAP)
                var leadingLen = 0
                // When depth > 0 this buffer is allocated for every entry, not only .zip and .jar
                // ones.
                val nestedBuffer = if (depth > 0) ByteArray(NESTED_CAP) else ByteArray(0)
                var nestedLen = 0
                var nestedTruncated = false
                var entryUncompressed = 0L
                val buf = ByteArray(64 * 1024)

                while (true) {
                    val n = zip.read(buf)
                    if (n < 0) break
                    sha256.update(buf, 0, n)
                    md5.update(buf, 0, n)
                    eicar.update(buf, n)

                    if (leadingLen < leading.size) {
                        val take = minOf(leading.size - leadingLen, n)
                        System.arraycopy(buf, 0, leading, leadingLen, take)
                        leadingLen += take
                    }

                    if (depth > 0 && !nestedTruncated) {
                        if (nestedLen + n <= nestedBuffer.size) {
                            System.arraycopy(buf, 0, nestedBuffer, nestedLen, n)
                            nestedLen += n
                        } else {
                            nestedTruncated = true
                        }
                    }

                    entryUncompressed += n
                    totalUncompressed += n
                    if (totalUncompressed > MAX_TOTAL_UNCOMPRESSED) {
                        blockedReason = "Archive expands beyond the safe size limit (possible zip bomb)"
                        break
                    }
                }
                // The inner break leaves only the read loop, so this exits the entry loop too. The
                // partly read entry gets no verdict.
                if (blockedReason != null) break

                // Decompression-ratio guard against high-ratio entries.
                val compressed = zipEntry.compressedSize
                // ZipInputStream reports -1 for an unknown compressed size, so the range skips
                // both that and zero. The size is read only after the entry is drained, because a
                // trailing data descriptor may fill it in. Example: 1 KiB expanding to 300 KiB
                // gives 300 > 200, a REVIEW finding that threatCount does not count.
                if (compressed in 1..Long.MAX_VALUE && entryUncompressed / compressed > MAX_RATIO) {
                    findings.add(Finding(zipEntry.name, FileScanner.Verdict.REVIEW, "Extreme compression ratio (possible zip bomb)"))
                }

                val sha256Hex = sha256.digest().toHex()
                val md5Hex = md5.digest().toHex()
                val knownBad = reputation?.let { it.isMalicious(sha256Hex) || it.isMalicious(md5Hex) } ?: false
                val signature = SignatureEngine.scan(leading, leadingLen).firstOrNull { it.rule.severity == SignatureEngine.Severity.HIGH }

                when {
                    eicar.found -> findings.add(Finding(zipEntry.name, FileScanner.Verdict.MALICIOUS, "EICAR test signature in archive entry"))
                    knownBad -> findings.add(Finding(zipEntry.name, FileScanner.Verdict.MALICIOUS, "Known-malware hash in archive entry"))
                    signature != null -> findings.add(Finding(zipEntry.name, FileScanner.Verdict.MALICIOUS, signature.rule.description))
                    depth > 0 && zipEntry.name.lowercase().let { it.endsWith(".zip") || it.endsWith(".jar") } -> {
                        // A nested archive over NESTED_CAP is never recursed into, so it is
                        // covered only by the hash, EICAR and leading-bytes checks.
                        if (!nestedTruncated && nestedLen >= 4 && looksLikeZip(nestedBuffer, nestedLen)) {
                            val nested = scan(ByteArrayInputStream(nestedBuffer, 0, nestedLen), reputation, depth - 1, totalUncompressed)
                            nested.findings.forEach { inner ->
                                findings.add(Finding("${zipEntry.name}!${inner.entry}", inner.verdict, inner.reason))
                            }
                            // A cap hit inside the nested archive also stops the outer scan. The
                            // nested scan counts on from this totalUncompressed and hands it back.
                            totalUncompressed = nested.totalUncompressed
                            if (nested.blockedReason != null) blockedReason = nested.blockedReason
                        }
                    }
                }
                if (blockedReason != null) break
            }
        }

        return Result(
            findings = findings,
            threatCount = findings.count { it.verdict == FileScanner.Verdict.MALICIOUS },
            entriesScanned = entriesScanned,
            blockedReason = blockedReason,
            totalUncompressed = totalUncompressed,
        )
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
