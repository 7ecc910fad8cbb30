package com.obvelin.obvelin.reputation

import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.obvelin.obvelin.app
import com.obvelin.obvelin.resetSharedBlocklists
import com.obvelin.obvelin.vpn.DomainBlocklist
import com.obvelin.obvelin.vpn.IpBlocklist
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.LocalFeedServer

@RunWith(RobolectricTestRunner::class)
class ThreatIntelTest {

    @Before
    fun setUp() = resetSharedBlocklists()

    private fun history() =
        File(app.filesDir, "threat_intel/scan_history.jsonl").readLines().map(::JSONObject)

    private fun LocalFeedServer.placeFeeds(withOpenPhish: Boolean) {
        place(
            "urlhaus.abuse.ch", "/downloads/hostfile/",
            "# urlhaus hosts\n127.0.0.1\thosts-style.example\n0.0.0.0 zero.example\nnot a host!\n",
        )
        place(
            "raw.githubusercontent.com", "/mitchellkrogza/Phishing.Database/master/phishing-domains-ACTIVE.txt",
            "https://user:secret@Cred.Example:8443/login?next=1\nbare.example.\n203.0.113.77\n",
        )
        if (withOpenPhish) {
            place("raw.githubusercontent.com", "/openphish/public_feed/main/feed.txt", "http://open.example/x\n")
        }
        place(
            "feodotracker.abuse.ch", "/downloads/ipblocklist.txt",
            "# Feodo\n203.0.113.5 # botnet C2\n203.0.113.6,dridex\n999.1.1.1\n1.2.3\n",
        )
    }

    @Test
    fun `the scheduled worker with no feed reachable keeps the seed and records its run`() {
        val result = ScheduledScanWorker(app, WorkerParameters()).doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(3, HashBlocklist.shared(app).size)
        val record = history().single()
        assertEquals("scheduled", record.getString("target"))
        assertEquals(3 + 3 + 2, record.getInt("entriesScanned"))
    }

    @Test
    fun `the scheduled worker replaces and persists the lists from the feeds plus the seed`() {
        LocalFeedServer().use { server ->
            server.placeFeeds(withOpenPhish = true)
            assertEquals(ListenableWorker.Result.success(), ScheduledScanWorker(app, WorkerParameters()).doWork())
        }
        val fetched = listOf("hosts-style.example", "zero.example", "cred.example", "bare.example", "open.example")
        resetSharedBlocklists()
        val domains = DomainBlocklist.shared(app)
        assertTrue((fetched + "malware.test").all(domains::isBlocked))
        assertFalse(domains.isBlocked("203.0.113.77"))
        assertEquals(fetched.size + 3, domains.size)
        val ips = IpBlocklist.shared(app)
        assertTrue(listOf("203.0.113.5", "203.0.113.6", "192.0.2.66").all(ips::isBlocked))
        assertEquals(4, ips.size)
        assertEquals(8 + 3 + 4, history().single().getInt("entriesScanned"))
    }

    @Test
    fun `a feed answering 404 is skipped and the others count`() {
        val summary = LocalFeedServer().use { server ->
            server.placeFeeds(withOpenPhish = false)
            ThreatIntelUpdater(app).update()
        }
        assertEquals(3, summary.feedsSucceeded)
        assertEquals(4 + 3, summary.domainCount)
    }

    @Test
    fun `the feed parsers take hosts, hashes and addresses out of untrusted lines`() {
        assertEquals("evil.example", ThreatIntelUpdater.extractHost("https://u:p@Evil.Example:8443/a?b=c"))
        assertEquals("q.example", ThreatIntelUpdater.extractHost("http://q.example?x=1"))
        assertNull(ThreatIntelUpdater.extractHost("198.51.100.4"))
        assertNull(ThreatIntelUpdater.extractHost("# comment.example"))
        assertNull(ThreatIntelUpdater.extractHost("localhost"))
        val sha256 = "275A021BBFB6489E54D471899F7DB9D1663FC695EC2FE2A2C4538AABF651FD0F"
        assertEquals(sha256.lowercase(), ThreatIntelUpdater.extractHash("$sha256\tsample.exe"))
        assertNull(ThreatIntelUpdater.extractHash("${sha256.drop(1)}g"))
        assertEquals("198.51.100.4", ThreatIntelUpdater.extractIp("198.51.100.4;port 443"))
        assertNull(ThreatIntelUpdater.extractIp("198.51.100.256"))
    }
}
