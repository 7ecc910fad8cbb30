package com.obvelin.obvelin.reputation

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Case-insensitive membership set of known-malicious MD5, SHA-1 or SHA-256 hashes. Loaded from the
 * persisted cache, or from the bundled seed asset when the cache is missing or empty.
 */
class HashBlocklist {

    /**
     * Held as one immutable set swapped whole, so readers see the old or new set, never a partly
     * built one.
     */
    private val entries = AtomicReference<Set<String>>(emptySet())

    /** Number of loaded hashes. */
    val size: Int get() = entries.get().size

    /** Replaces the whole set. */
    fun replace(hashes: Collection<String>) {
        // Lines that fail normalisation are dropped and duplicates collapse, so size counts
        // distinct valid hashes.
        entries.set(hashes.mapNotNull { it.normalise() }.toHashSet())
    }

    /** True when [hash] (any case) is a known-malicious hash. */
    fun isMalicious(hash: String): Boolean =
        hash.normalise()?.let { it in entries.get() } == true

    private fun String.normalise(): String? {
        val cleaned = trim().lowercase()
        // Blank lines and "#" comment lines are skipped.
        if (cleaned.isEmpty() || cleaned.startsWith("#")) return null
        // Tolerate "hash  filename" lines from manifests.
        val token = cleaned.split(',', ' ', '\t', ';').firstOrNull().orEmpty()
        // 32, 40 and 64 hex characters are MD5, SHA-1 and SHA-256 lengths; "ABC…  file.exe" keeps
        // only the lowercased first token.
        return token.takeIf { it.length in setOf(32, 40, 64) && it.all { c -> c.isHex() } }
    }

    private fun Char.isHex(): Boolean = this in '0'..'9' || this in 'a'..'f'

    companion object {
        private const val SEED_ASSET = "threat_intel/hash_blocklist.txt"
        private const val CACHE_FILE = "hash_blocklist.txt"

        @Volatile
        private var instance: HashBlocklist? = null

        /** Process-wide shared instance, loaded from the persisted cache or, if that is empty, the bundled asset. */
        fun shared(context: Context): HashBlocklist =
            instance ?: synchronized(this) {
                // Set is filled before instance is published, so no caller sees an empty list
                // mid-load.
                instance ?: HashBlocklist().also { list ->
                    val cached = readCache(context)
                    val initial = cached.ifEmpty { readSeed(context) }
                    list.replace(initial)
                    instance = list
                }
            }

        /** Reads the bundled seed asset. */
        fun seed(context: Context): List<String> = readSeed(context)

        /** Writes [hashes] to the persisted cache file, one per line; failures are ignored. */
        fun persist(context: Context, hashes: Collection<String>) {
            runCatching {
                val dir = File(context.filesDir, "threat_intel").apply { mkdirs() }
                // Overwrites the whole file; entries are written as given and normalised when
                // loaded.
                File(dir, CACHE_FILE).writeText(hashes.joinToString("\n"))
            }
        }

        /**
         * A missing or unreadable cache reads as empty, which makes shared() fall back to the
         * seed.
         */
        private fun readCache(context: Context): List<String> = runCatching {
            val file = File(File(context.filesDir, "threat_intel"), CACHE_FILE)
            if (file.exists()) file.readLines() else emptyList()
        }.getOrDefault(emptyList())

        private fun readSeed(context: Context): List<String> = runCatching {
            context.assets.open(SEED_ASSET).bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
    }
}
