package com.obvelin.obvelin.vpn

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe set of blocked domains with suffix matching. Blocking
 * `tracker.com` also blocks `cdn.tracker.com` and any other subdomain.
 *
 * On first use the shared instance is loaded from the on-disk cache, or from
 * the bundled seed file when no cached list exists.
 */
class DomainBlocklist {

    /**
     * Lookups read one snapshot and replace swaps in a whole new set, so a reader never sees a
     * half-built list.
     */
    private val entries = AtomicReference<Set<String>>(emptySet())

    /** Number of domains currently loaded — exposed for diagnostics/UI. */
    val size: Int get() = entries.get().size

    /** Replaces the whole set, normalising each entry and dropping invalid ones. */
    fun replace(domains: Collection<String>) {
        val next = HashSet<String>(domains.size)
        domains.forEach { raw -> normalise(raw)?.let(next::add) }
        entries.set(next)
    }

    /**
     * Whether [host] should be blocked: exact match or subdomain of any
     * blocked entry. Case-insensitive; trailing dot tolerated.
     */
    fun isBlocked(host: String): Boolean {
        val name = normalise(host) ?: return false
        val set = entries.get()
        if (set.isEmpty()) return false
        if (name in set) return true
        // Walk up the suffix chain: a.b.tracker.com -> b.tracker.com -> tracker.com ...
        var dot = name.indexOf('.')
        // Suffixes are tried from longest to shortest. Single-label entries are never stored, so
        // the last step, the top-level label, cannot match.
        while (dot != -1 && dot + 1 < name.length) {
            if (name.substring(dot + 1) in set) return true
            dot = name.indexOf('.', dot + 1)
        }
        return false
    }

    /**
     * Lowercases, trims whitespace, strips a trailing dot, and rejects
     * comments and anything that doesn't look like a domain.
     */
    private fun normalise(raw: String?): String? {
        if (raw == null) return null
        var s = raw.trim().lowercase()
        if (s.isEmpty() || s.startsWith("#")) return null
        // Tolerate hosts-file lines that include an IP prefix.
        val lastSpace = s.lastIndexOf(' ')
        if (lastSpace != -1) s = s.substring(lastSpace + 1)
        val lastTab = s.lastIndexOf('\t')
        if (lastTab != -1) s = s.substring(lastTab + 1)
        s = s.removeSuffix(".")
        // 253 characters is the longest textual domain name.
        if (s.isEmpty() || s.length > 253) return null
        // isLetterOrDigit also accepts non-ASCII letters, so such names are stored as typed.
        if (!s.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }) return null
        // Single labels are not domains.
        if (!s.contains('.')) return null
        return s
    }

    companion object {
        private const val SEED_ASSET = "threat_intel/domain_blocklist.txt"
        private const val CACHE_FILE = "domain_blocklist.txt"

        @Volatile private var instance: DomainBlocklist? = null

        /**
         * Returns the process-wide shared instance, lazily loading the cached
         * (or seeded) list on first access.
         */
        fun shared(context: Context): DomainBlocklist =
            instance ?: synchronized(this) {
                instance ?: DomainBlocklist()
                    .also { list ->
                        val cached = readCache(context)
                        // An empty or unreadable cache falls back to the seed. If the seed is also
                        // unreadable, the list is empty and nothing is blocked.
                        list.replace(if (cached.isNotEmpty()) cached else readSeed(context))
                    }
                    .also { instance = it }
            }

        /** The bundled seed domains, for callers that manage their own copy. */
        fun seed(context: Context): List<String> = readSeed(context)

        /** Persists a list to the on-disk cache; failures are ignored. */
        fun persist(context: Context, domains: Collection<String>) {
            runCatching {
                val dir = File(context.filesDir, "threat_intel").apply { mkdirs() }
                // One domain per line, the same form readCache reads back with readLines.
                File(dir, CACHE_FILE).writeText(domains.joinToString("\n"))
            }
        }

        private fun readCache(context: Context): List<String> = runCatching {
            val file = File(File(context.filesDir, "threat_intel"), CACHE_FILE)
            if (!file.exists()) emptyList() else file.readLines()
        }.getOrDefault(emptyList())

        private fun readSeed(context: Context): List<String> = runCatching {
            context.assets.open(SEED_ASSET).bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
    }
}
