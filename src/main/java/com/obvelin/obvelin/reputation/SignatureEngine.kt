/*
 * Checks a byte buffer against a fixed list of text signature rules and reports which rules fire.
 * scan makes one lowercased copy of the first length bytes, then tests each rule's patterns
 * against that copy with contains. Each rule combines its pattern results with AND or OR, as its
 * requireAll flag says. Matches come back in the order of rules, with at most one Match per rule.
 * The object keeps no mutable state; rules is a read-only list shared by every caller.
 */
package com.obvelin.obvelin.reputation

/**
 * A small, hand-authored set of string signatures for widely recognized malware *artifacts* —
 * web-shell snippets, macro droppers, script-based ransomware markers.
 *
 * This is not antivirus and does not replace a real signature database; a match is only a lead.
 * Matching is case-insensitive: the scanned bytes are lowercased before comparison.
 */
object SignatureEngine {

    enum class Severity { MEDIUM, HIGH }

    /**
     * Patterns must already be lowercase, because only the scanned bytes are folded. A pattern
     * holding an uppercase letter could never match.
     */
    data class Rule(
        val name: String,
        val description: String,
        val severity: Severity,
        val patterns: List<String>, // ASCII, lowercased for case-insensitive matching
        /** true = every pattern must appear (logical AND); false = any one is enough. */
        val requireAll: Boolean,
    )

    /**
     * A Match holds only the rule, not the offset or the pattern that hit.
     */
    data class Match(val rule: Rule)

    val rules: List<Rule> = listOf(
        Rule(
            name = "php_webshell",
            description = "PHP web shell (code execution on attacker request)",
            severity = Severity.HIGH,
            patterns = listOf("<?php", "eval("),
            requireAll = true,
        ),
        Rule(
            name = "php_webshell_io",
            description = "PHP web shell using request input for command execution",
            severity = Severity.HIGH,
            patterns = listOf("\$_post", "system("),
            requireAll = true,
        ),
        Rule(
            name = "aspx_webshell",
            description = "ASPX web shell",
            severity = Severity.HIGH,
            patterns = listOf("request.item", "eval(request"),
            requireAll = true,
        ),
        Rule(
            name = "powershell_cradle",
            description = "PowerShell download-and-execute cradle",
            severity = Severity.HIGH,
            patterns = listOf("downloadstring", "iex"),
            requireAll = true,
        ),
        Rule(
            name = "powershell_encoded",
            description = "Encoded/obfuscated PowerShell dropper",
            severity = Severity.HIGH,
            patterns = listOf("frombase64string", "-encodedcommand"),
            requireAll = false,
        ),
        Rule(
            name = "certutil_download",
            description = "certutil used to download a payload",
            severity = Severity.HIGH,
            patterns = listOf("certutil", "-urlcache"),
            requireAll = true,
        ),
        Rule(
            name = "office_macro_autoexec",
            description = "Office macro auto-execution entry point",
            severity = Severity.MEDIUM,
            patterns = listOf("autoopen", "document_open", "auto_open", "workbook_open"),
            requireAll = false,
        ),
        Rule(
            name = "macro_shell",
            description = "Macro shelling out to the command line",
            severity = Severity.MEDIUM,
            patterns = listOf("shell(", "wscript.shell"),
            requireAll = false,
        ),
        Rule(
            name = "ransom_note",
            description = "Ransomware ransom-note markers",
            severity = Severity.HIGH,
            patterns = listOf("your files have been encrypted", ".onion"),
            requireAll = true,
        ),
        Rule(
            name = "ransom_note_btc",
            description = "Extortion note demanding Bitcoin",
            severity = Severity.MEDIUM,
            patterns = listOf("has been encrypted", "bitcoin"),
            requireAll = true,
        ),
    )

    /**
     * length must not exceed data.size, because the copy indexes data from 0 until length. Bytes
     * past length are ignored, so a partly filled read buffer can be passed as it is.
     */
    fun scan(data: ByteArray, length: Int): List<Match> {
        // A zero or negative length returns no matches without scanning.
        if (length <= 0) return emptyList()
        val lower = ByteArray(length) { i ->
            val b = data[i].toInt() and 0xFF
            // Only ASCII 'A'..'Z' (0x41..0x5A) are folded, by adding 0x20; for example, 'P' (0x50)
            // becomes 'p' (0x70). Bytes 0x80 and above stay unchanged, so non-ASCII text is
            // compared exactly.
            if (b in 0x41..0x5A) (b + 0x20).toByte() else b.toByte()
        }
        val matches = mutableListOf<Match>()
        for (rule in rules) {
            // all and any stop at the first deciding pattern. An AND rule therefore stops scanning
            // at its first missing pattern, and an OR rule stops at its first found one.
            val present = if (rule.requireAll) {
                rule.patterns.all { contains(lower, length, it) }
            } else {
                rule.patterns.any { contains(lower, length, it) }
            }
            if (present) matches += Match(rule)
        }
        return matches
    }

    /**
     * Naive byte-by-byte substring search; worst case is about length times needle size
     * comparisons per pattern.
     */
    private fun contains(haystack: ByteArray, length: Int, needle: String): Boolean {
        val needleBytes = needle.toByteArray(Charsets.US_ASCII)
        // An empty needle, or one longer than the scanned region, never counts as present.
        if (needleBytes.isEmpty() || needleBytes.size > length) return false
        val first = needleBytes[0]
        // The last start position leaves room for the whole needle. For example, a 5-byte needle
        // in 12 bytes tries i = 0..7, so haystack[i + j] stays below length.
        for (i in 0..(length - needleBytes.size)) {
            // Checking the first byte first skips most positions cheaply.
            if (haystack[i] != first) continue
            var ok = true
            // j starts at 1 because byte 0 was already compared above.
            for (j in 1 until needleBytes.size) {
                if (haystack[i + j] != needleBytes[j]) { ok = false; break }
            }
            if (ok) return true
        }
        return false
    }
}
