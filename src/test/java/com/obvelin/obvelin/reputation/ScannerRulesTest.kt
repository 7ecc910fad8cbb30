/*
 * Tests the reputation scanners at three levels: the streaming EICAR matcher and SignatureEngine
 * rules on raw bytes, ZipInspector on in-memory archives, and FileScanner end to end on files in
 * the cache folder. The archive cases check how nested findings are named, the entry-count and
 * total-size limits, and how an extreme compression ratio is treated. The last test writes an MD5
 * to the hash blocklist, resetting the shared blocklists before and after so that no other test
 * sees it.
 */
package com.obvelin.obvelin.reputation

import android.net.Uri
import com.obvelin.obvelin.app
import com.obvelin.obvelin.resetSharedBlocklists
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerRulesTest {

    /**
     * Builds a zip in memory, one entry per pair, so archives can be nested by passing one result
     * into another.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            for ((name, content) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(content)
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Writes the bytes under the given name, since the extension matters to some rules, and
     * returns the one file result.
     */
    private fun scan(name: String, content: ByteArray): Map<*, *> {
        val file = File(app.cacheDir, name).apply { writeBytes(content) }
        @Suppress("UNCHECKED_CAST")
        return (FileScanner(app).scan(listOf(Uri.fromFile(file)))["files"] as List<Map<*, *>>).single()
    }

    @Test
    fun `the EICAR signature is found across two chunks and a near miss is not`() {
        val signature = EicarMatcher.SIGNATURE
        val split = EicarMatcher()
        // The first chunk is two unrelated bytes then 30 signature bytes (length 32), and the rest
        // follows in a second update, so the match must carry across the chunk boundary.
        split.update(byteArrayOf(1, 2) + signature.copyOf(30), 32)
        split.update(signature.copyOfRange(30, signature.size), signature.size - 30)
        assertTrue(split.found)
        val nearMiss = EicarMatcher()
        // Changing only the last byte must not match.
        nearMiss.update(signature.copyOf().apply { this[size - 1] = '?'.code.toByte() }, signature.size)
        assertFalse(nearMiss.found)
    }

    @Test
    fun `a requireAll rule needs every pattern, an any-rule one, in any case`() {
        fun rulesIn(text: String) = SignatureEngine.scan(text.toByteArray(), text.length).map { it.rule.name }
        assertEquals(emptyList<String>(), rulesIn("<?php echo 'hello';"))
        // Upper case still matches, and this rule needs both of its patterns.
        assertEquals(listOf("php_webshell"), rulesIn("<?PHP EVAL(\$_GET['c']);"))
        // One pattern is enough for a rule that needs only any of them.
        assertEquals(listOf("powershell_encoded"), rulesIn("[Convert]::FromBase64String(\$p)"))
    }

    @Test
    fun `archives name nested findings, stop at the entry and nested expansion caps and flag extreme ratios for review`() {
        // A finding inside a nested archive is named outer path "!" inner path.
        val nested = zip("outer.zip" to zip("inner/eicar.txt" to EicarMatcher.SIGNATURE))
        val nestedResult = ZipInspector.scan(nested.inputStream(), null)
        assertEquals("outer.zip!inner/eicar.txt", nestedResult.findings.single().entry)
        assertEquals(1, nestedResult.threatCount)

        // 2_001 entries trip the entry limit, yet all are still counted as scanned.
        val crowded = zip(*Array(2_001) { "f$it.txt" to byteArrayOf(1) })
        val crowdedResult = ZipInspector.scan(crowded.inputStream(), null, depth = 0)
        assertEquals("Archive has too many entries (possible zip bomb)", crowdedResult.blockedReason)
        assertEquals(2_001, crowdedResult.entriesScanned)

        // 300 KiB of zeros compresses to almost nothing; the ratio alone yields REVIEW, not a
        // threat.
        val bomb = ZipInspector.scan(zip("zeros.bin" to ByteArray(300 * 1024)).inputStream(), null)
        assertEquals(FileScanner.Verdict.REVIEW, bomb.findings.single().verdict)
        assertEquals(0, bomb.threatCount)

        // Two nested archives of 260 MiB each pass the 512 MiB cap only together.
        val inner = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("zeros.bin"))
                val mebibyte = ByteArray(1024 * 1024)
                repeat(260) { out.write(mebibyte) }
            }
        }.toByteArray()
        // 260 + 260 = 520 MiB, above the 512 MiB limit, although each archive alone stays below
        // it.
        val nestedBombs = ZipInspector.scan(zip("a.zip" to inner, "b.zip" to inner).inputStream(), null)
        assertEquals("Archive expands beyond the safe size limit (possible zip bomb)", nestedBombs.blockedReason)
    }

    @Test
    fun `the file scanner convicts disguised executables and listed hashes and reviews weaker signs`() {
        // The extension is upper case and the file is only four bytes long.
        val disguised = scan("invoice.PDF", byteArrayOf(0x4D, 0x5A, 0x90.toByte(), 0))
        assertEquals("MALICIOUS", disguised["verdict"])
        assertEquals("Windows executable disguised with a document/image extension", disguised["reason"])

        // An apk is put up for review whatever its content.
        assertEquals("REVIEW", scan("game.apk", byteArrayOf(1, 2, 3))["verdict"])

        val macro = scan("report.txt", "Sub AutoOpen()\nEnd Sub".toByteArray())
        assertEquals("REVIEW", macro["verdict"])
        assertEquals("Office macro auto-execution entry point", macro["reason"])

        val sample = "a harmless file that the list names".toByteArray()
        // The digest is written as lowercase hex, the form persisted to the blocklist.
        val md5 = MessageDigest.getInstance("MD5").digest(sample).joinToString("") { "%02x".format(it) }
        // Reset first so the next shared() call loads the list just written, and again at the end
        // so later tests start without it.
        resetSharedBlocklists()
        HashBlocklist.persist(app, listOf(md5))
        val listed = scan("sample.bin", sample)
        assertEquals("MALICIOUS", listed["verdict"])
        assertEquals("Matches a known-malware hash", listed["reason"])
        resetSharedBlocklists()
    }
}
