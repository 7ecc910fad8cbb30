package com.obvelin.obvelin.vpn

import com.obvelin.obvelin.app
import com.obvelin.obvelin.reputation.HashBlocklist
import com.obvelin.obvelin.resetSharedBlocklists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlocklistsTest {

    private val md5 = "44d88612fea8a8f36de82e1278abb02f"

    @Test
    fun `each shared list loads the bundled seed without a cache and the cache once there is one`() {
        resetSharedBlocklists()
        assertTrue(DomainBlocklist.shared(app).isBlocked("malware.test"))
        assertTrue(HashBlocklist.shared(app).isMalicious(md5))
        assertTrue(IpBlocklist.shared(app).isBlocked("192.0.2.66"))

        DomainBlocklist.persist(app, listOf("cached.example"))
        HashBlocklist.persist(app, listOf("a".repeat(64)))
        IpBlocklist.persist(app, listOf("203.0.113.9"))
        resetSharedBlocklists()
        assertTrue(DomainBlocklist.shared(app).isBlocked("cached.example"))
        assertFalse(DomainBlocklist.shared(app).isBlocked("malware.test"))
        assertTrue(HashBlocklist.shared(app).isMalicious("a".repeat(64)))
        assertFalse(HashBlocklist.shared(app).isMalicious(md5))
        assertEquals(listOf("203.0.113.9"), IpBlocklist.routableAddresses(app))
    }

    @Test
    fun `domains match in any case, with a trailing dot and on every subdomain`() {
        val list = DomainBlocklist()
        list.replace(listOf("# comment.example", "0.0.0.0 Tracker.COM.", "localhost", "bad!.example"))
        assertEquals(1, list.size)
        assertTrue(list.isBlocked("cdn.eu.TRACKER.com."))
        assertFalse(list.isBlocked("nottracker.com"))
        assertFalse(list.isBlocked("com"))
    }

    @Test
    fun `hashes are read from manifest lines in any case`() {
        val list = HashBlocklist()
        list.replace(listOf("# ${md5}", "${md5.uppercase()}  eicar.com", "${md5.dropLast(1)}z", "abc"))
        assertEquals(1, list.size)
        assertTrue(list.isMalicious(md5.uppercase()))
    }

    @Test
    fun `addresses need four octets in range`() {
        val list = IpBlocklist()
        list.replace(listOf("203.0.113.5 # C2", "203.0.113.6,dridex", "256.1.1.1", "1.2.3", "a.b.c.d", "# 1.1.1.1"))
        assertEquals(setOf("203.0.113.5", "203.0.113.6"), list.all())
        assertFalse(list.isBlocked("256.1.1.1"))
    }
}
