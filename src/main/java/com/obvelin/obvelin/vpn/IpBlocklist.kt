package com.obvelin.obvelin.vpn

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe in-memory blocklist of IPv4 addresses. Backed by an
 * [AtomicReference] so reads are lock-free and a refresh swaps the whole set
 * atomically.
 */
class IpBlocklist {

    private val entries = AtomicReference<Set<String>>(emptySet())

    val size: Int get() = entries.get().size

    fun all(): Set<String> = entries.get()

    /** Replace the entire blocklist atomically. */
    fun replace(ips: Collection<String>) {
        val normalised = HashSet<String>(ips.size)
        // Invalid lines are dropped silently and duplicates collapse, so size can be below
        // ips.size. A list with nothing valid clears the blocklist.
        for (raw in ips) normalise(raw)?.let(normalised::add)
        entries.set(normalised)
    }

    fun isBlocked(ip: String): Boolean {
        // Input that is not a plain IPv4 literal is never reported as blocked.
        val normalised = normalise(ip) ?: return false
        return normalised in entries.get()
    }

    /**
     * Returns the plain IPv4 literal at the start of [raw], or null if there is
     * none. Blank lines and `#` comments yield null; anything after the first
     * comma, space, tab or semicolon is dropped.
     */
    private fun normalise(raw: String?): String? {
        if (raw == null) return null
        val cleaned = raw.trim()
        if (cleaned.isEmpty() || cleaned.startsWith("#")) return null
        val end = cleaned.indexOfFirst { it == ',' || it == ' ' || it == '\t' || it == ';' }
        val stripped = if (end == -1) cleaned else cleaned.substring(0, end)
        val parts = stripped.split('.')
        if (parts.size != 4) return null
        for (p in parts) {
            val v = p.toIntOrNull() ?: return null
            if (v !in 0..255) return null
        }
        return stripped
    }

    companion object {
        private const val SEED_ASSET = "threat_intel/ip_blocklist.txt"
        private const val CACHE_FILE = "ip_blocklist.txt"
        private const val MAX_ROUTES = 4_000

        @Volatile private var instance: IpBlocklist? = null

        fun shared(context: Context): IpBlocklist {
            // Fast path without a lock. Because instance is @Volatile and set only after replace,
            // other threads never see a half-filled list.
            val existing = instance
            if (existing != null) return existing
            return synchronized(this) {
                // The bundled seed is used only when the cache is missing, unreadable or has no
                // lines.
                instance ?: IpBlocklist().also { list ->
                    list.replace(readCache(context).ifEmpty { readSeed(context) })
                    instance = list
                }
            }
        }

        /** Returns the blocked addresses to route, capped at [MAX_ROUTES]. */
        fun routableAddresses(context: Context): List<String> =
            shared(context).all().take(MAX_ROUTES)

        fun seed(context: Context): List<String> = readSeed(context)

        fun persist(context: Context, ips: Collection<String>) {
            runCatching {
                // Failures are swallowed, and the in-memory list is not changed here, so callers
                // still need replace.
                val dir = File(context.filesDir, "threat_intel").apply { mkdirs() }
                File(dir, CACHE_FILE).writeText(ips.joinToString("\n"))
            }
        }

        private fun readCache(context: Context): List<String> =
            runCatching {
                // Same path persist writes, one address per line.
                val file = File(File(context.filesDir, "threat_intel"), CACHE_FILE)
                if (file.exists()) file.readLines() else emptyList()
            }.getOrDefault(emptyList())

        private fun readSeed(context: Context): List<String> = runCatching {
            context.assets.open(SEED_ASSET).bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
    }
}
