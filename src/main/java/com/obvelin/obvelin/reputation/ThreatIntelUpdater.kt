package com.obvelin.obvelin.reputation

import android.content.Context
import com.obvelin.obvelin.vpn.DomainBlocklist
import com.obvelin.obvelin.vpn.IpBlocklist
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Pulls threat-intel feeds and loads them, merged with the bundled seed data, into:
 *   - [DomainBlocklist]  (phishing / malware-host domains)
 *   - [HashBlocklist]    (hashes of known-bad files)
 *   - [IpBlocklist]      (C2 / malware infrastructure IPs)
 *
 * A feed that can't be fetched is simply skipped; the summary reports how many feeds succeeded.
 *
 * Security posture:
 *   - Only HTTPS feeds are read; HttpsURLConnection validates the cert chain and hostname itself.
 *   - The number of entries taken per list is capped.
 *   - Input is fully untrusted and parsed with strict validation before it enters any blocklist.
 */
class ThreatIntelUpdater(private val context: Context) {

    data class Summary(
        val domainCount: Int,
        val hashCount: Int,
        val ipCount: Int,
        val feedsSucceeded: Int
    )

    /**
     * Fetch every configured feed, merge with the seed data, persist, and reload the
     * in-memory blocklists. Returns counts of the resulting lists.
     */
    fun update(): Summary {
        var feedsSucceeded = 0

        // --- Domains ----------------------------------------------------------
        val domains = LinkedHashSet<String>()
        for (feed in DOMAIN_FEEDS) {
            val lines = fetch(feed) ?: continue
            // A feed counts as succeeded once fetched, even if none of its lines parse.
            feedsSucceeded++
            for (line in lines) {
                extractHost(line)?.let { domains.add(it) }
                if (domains.size >= MAX_DOMAINS) break
            }
            // The inner break leaves only the line loop, so the cap is checked again here to skip
            // the remaining feeds.
            if (domains.size >= MAX_DOMAINS) break
        }
        // Keep the seed domains too, if any domain was fetched.
        if (domains.isNotEmpty()) {
            // Seeds are added after the cap, so the final set can exceed MAX_DOMAINS.
            domains.addAll(DomainBlocklist.seed(context).mapNotNull { extractHost(it) })
            DomainBlocklist.shared(context).replace(domains)
            DomainBlocklist.persist(context, domains)
        }

        // --- Hashes -----------------------------------------------------------
        // The seed hashes are always merged in; the list is only replaced when the
        // merged set is larger than the one currently loaded.
        val hashes = LinkedHashSet<String>()
        for (feed in HASH_FEEDS) {
            val lines = fetch(feed) ?: continue
            feedsSucceeded++
            for (line in lines) {
                extractHash(line)?.let { hashes.add(it) }
                if (hashes.size >= MAX_HASHES) break
            }
            if (hashes.size >= MAX_HASHES) break
        }
        hashes.addAll(HashBlocklist.seed(context).mapNotNull { extractHash(it) })
        /**
         * With HASH_FEEDS empty the merged set holds only the seed hashes, so the loaded list is
         * replaced only when the seed outgrows it.
         */
        if (hashes.size > HashBlocklist.shared(context).size) {
            HashBlocklist.shared(context).replace(hashes)
            HashBlocklist.persist(context, hashes)
        }

        // --- IPs --------------------------------------------------------------
        val ips = LinkedHashSet<String>()
        for (feed in IP_FEEDS) {
            val lines = fetch(feed) ?: continue
            feedsSucceeded++
            for (line in lines) {
                extractIp(line)?.let { ips.add(it) }
                if (ips.size >= MAX_IPS) break
            }
            if (ips.size >= MAX_IPS) break
        }
        /**
         * When no feed gave a valid IP, both the loaded and the persisted list are left as they
         * were.
         */
        if (ips.isNotEmpty()) {
            ips.addAll(IpBlocklist.seed(context).mapNotNull { extractIp(it) })
            IpBlocklist.shared(context).replace(ips)
            IpBlocklist.persist(context, ips)
        }

        /**
         * These are the sizes of the loaded lists, which may be the earlier ones if a section did
         * not replace them.
         */
        return Summary(
            DomainBlocklist.shared(context).size,
            HashBlocklist.shared(context).size,
            IpBlocklist.shared(context).size,
            feedsSucceeded
        )
    }

    /** Fetch a URL over TLS. Returns null on any failure (network, cert, non-200, non-HTTPS). */
    private fun fetch(feedUrl: String): List<String>? {
        return try {
            val conn = URL(feedUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Amoura-Android")
            // The type check runs before responseCode, so a non-HTTPS URL returns null without any
            // request being sent.
            if (conn !is HttpsURLConnection) {
                null
            } else {
                try {
                    // TLS + hostname validation is performed when connecting. A cert failure
                    // throws, and the outer catch turns it into null.
                    if (conn.responseCode != 200) null
                    else conn.inputStream.bufferedReader().readLines()
                } finally {
                    // Runs on non-200 responses too, so the connection is always released.
                    conn.disconnect()
                }
            }
        } catch (e: Throwable) {
            // Every failure, including a malformed URL or a TLS error, is reported as null so that
            // one feed never stops the others.
            null
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        private const val MAX_DOMAINS = 250_000
        private const val MAX_HASHES = 250_000
        private const val MAX_IPS = 4_000

        // Publicly hosted threat-intel feeds (plain-text hosts / bare-host formats).
        private val DOMAIN_FEEDS = listOf(
            "https://urlhaus.abuse.ch/downloads/hostfile/",
            "https://raw.githubusercontent.com/mitchellkrogza/Phishing.Database/master/phishing-domains-ACTIVE.txt",
            "https://raw.githubusercontent.com/openphish/public_feed/main/feed.txt"
        )
        private val HASH_FEEDS = emptyList<String>()
        private val IP_FEEDS = listOf(
            "https://feodotracker.abuse.ch/downloads/ipblocklist.txt"
        )

        // --- Strict parsers (feed content is untrusted) ------------------------

        /**
         * Accepts a hosts-style line (`0.0.0.0 domain`), a URL, or a bare domain. Strict
         * hostname charset; everything else is rejected so a malformed feed can't inject junk.
         */
        fun extractHost(raw: String): String? {
            var h = raw.trim()
            if (h.isEmpty() || h.startsWith("#")) return null
            // hosts-style: "0.0.0.0 host" / "127.0.0.1 host" → take second token
            if (h.startsWith("0.0.0.0") || h.startsWith("127.0.0.1")) {
                h = h.removePrefix("0.0.0.0").removePrefix("127.0.0.1").trim()
            }
            // strip scheme if a URL slipped in
            val schemeIdx = h.indexOf("://")
            if (schemeIdx != -1) {
                val rest = h.substring(schemeIdx + 3)
                val pathIdx = rest.indexOf('/')
                var hostPart = if (pathIdx != -1) rest.substring(0, pathIdx) else rest
                val queryIdx = hostPart.indexOf('?')
                if (queryIdx != -1) hostPart = hostPart.substring(0, queryIdx)
                // strip credentials if present
                val credIdx = hostPart.indexOf('@')
                if (credIdx != -1) hostPart = hostPart.substring(credIdx + 1)
                // strip port if present
                val colonIdx = hostPart.indexOf(':')
                if (colonIdx != -1) hostPart = hostPart.substring(0, colonIdx)
                h = hostPart
            }

            // A fully qualified "example.com." matches "example.com" after the trailing dot is
            // removed.
            h = h.trim().lowercase().removeSuffix(".")
            if (h.isEmpty() || !h.contains('.')) return null
            if (h.length > 253) return null
            // every label char must be a safe hostname char (a-z 0-9 . - _)
            if (!h.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }) return null
            // reject pure IPv4 (those belong in IpBlocklist)
            if (h.all { it.isDigit() || it == '.' }) return null
            return h
        }

        /** A valid lowercase hex md5 (32), sha1 (40), or sha256 (64) hash. */
        fun extractHash(raw: String): String? {
            var h = raw.trim().lowercase()
            if (h.isEmpty() || h.startsWith("#")) return null
            // Strip any trailing junk after whitespace/tab/comma/semicolon
            val splitIdx = h.indexOfFirst { it == ',' || it == ' ' || it == '\t' || it == ';' }
            // For example, "<hash>,sample.exe" keeps only the hash token.
            if (splitIdx != -1) h = h.substring(0, splitIdx)
            if (h.length !in setOf(32, 40, 64)) return null
            if (!h.all { (it in '0'..'9') || (it in 'a'..'f') }) return null
            return h
        }

        /** A valid IPv4 only: exactly 4 octets, each 0–255. IPv6 not accepted here. */
        fun extractIp(raw: String): String? {
            var h = raw.trim()
            if (h.isEmpty() || h.startsWith("#")) return null
            val splitIdx = h.indexOfFirst { it == ',' || it == ' ' || it == '\t' || it == ';' }
            if (splitIdx != -1) h = h.substring(0, splitIdx)

            val parts = h.split('.')
            if (parts.size != 4) return null
            return if (parts.all { token ->
                    val n = token.toIntOrNull()
                    n != null && n in 0..255
                }) h else null
        }
    }
}
