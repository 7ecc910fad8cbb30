package com.obvelin.obvelin.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.VpnService
import com.obvelin.obvelin.app
import com.obvelin.obvelin.dnsQuery
import com.obvelin.obvelin.resetSharedBlocklists
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import stubs.servers.LocalDnsServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShieldVpnServiceTest.ProtectingVpnService::class])
class ShieldVpnServiceTest {

    /** Robolectric's VpnService can't protect a DatagramSocket (it has no Android socket fd). */
    @Implements(VpnService::class)
    class ProtectingVpnService : ShadowVpnService() {
        @Implementation
        fun protect(@Suppress("UNUSED_PARAMETER") socket: DatagramSocket) = true
    }

    @Before
    fun setUp() {
        resetSharedBlocklists()
        ProtectionPreferences.setShieldEnabled(app, true)
    }

    private fun startedShield(): ShieldVpnService =
        Robolectric.buildService(ShieldVpnService::class.java).create().startCommand(0, 1).get()

    @Test
    fun `a blocked domain is sinkholed for A and AAAA and refused for other types`() {
        val shield = startedShield()
        val query = dnsQuery("cdn.malware.test")
        val answer = shield.handle(query, query.size)!!
        assertEquals(listOf(0x12, 0x34), answer.slice(28..29).map { it.toInt() and 0xFF })
        assertEquals(0, answer[31].toInt() and 0x0F)
        assertArrayEquals(query.copyOfRange(16, 20), answer.copyOfRange(12, 16))
        assertArrayEquals(query.copyOfRange(12, 16), answer.copyOfRange(16, 20))
        assertArrayEquals(query.copyOfRange(22, 24), answer.copyOfRange(20, 22))
        assertArrayEquals(query.copyOfRange(20, 22), answer.copyOfRange(22, 24))
        assertEquals(0xFFFF, headerSum(answer))
        assertArrayEquals(ByteArray(4), answer.copyOfRange(answer.size - 4, answer.size))

        val aaaa = dnsQuery("malware.test", qType = 28)
        val sixAnswer = shield.handle(aaaa, aaaa.size)!!
        assertEquals(16, sixAnswer[sixAnswer.size - 17].toInt())
        assertArrayEquals(ByteArray(16), sixAnswer.copyOfRange(sixAnswer.size - 16, sixAnswer.size))

        val mx = dnsQuery("malware.test", qType = 15)
        val refused = shield.handle(mx, mx.size)!!
        assertEquals(3, refused[31].toInt() and 0x0F)
        assertEquals(0, refused[35].toInt())
    }

    @Test
    fun `an allowed name is answered by the network's resolver`() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("127.0.0.1"))) }
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, network)
        LocalDnsServer("127.0.0.1", 53, mapOf("allowed.example" to "203.0.113.10")).use {
            val shield = startedShield()
            val query = dnsQuery("allowed.example")
            val reply = shield.handle(query, query.size)!!
            assertEquals(0x45, reply[0].toInt())
            assertEquals(17, reply[9].toInt())
            assertEquals(reply.size, ((reply[2].toInt() and 0xFF) shl 8) or (reply[3].toInt() and 0xFF))
            assertArrayEquals(query.copyOfRange(20, 22), reply.copyOfRange(22, 24))
            assertArrayEquals(InetAddress.getByName("203.0.113.10").address, reply.copyOfRange(reply.size - 4, reply.size))
        }
    }

    @Test
    fun `a packet to a blocked address is dropped`() {
        val query = dnsQuery("malware.test", destination = "192.0.2.66")
        assertNull(startedShield().handle(query, query.size))
    }

    @Test
    fun `the shield runs only while it is switched on`() {
        assertFalse(shadowOf(startedShield()).isStoppedBySelf)
        ProtectionPreferences.setShieldEnabled(app, false)
        assertTrue(shadowOf(startedShield()).isStoppedBySelf)
    }

    companion object {
        /** The one's-complement sum of an IPv4 header, its checksum included: 0xFFFF when valid. */
        fun headerSum(packet: ByteArray): Int {
            val headerLength = (packet[0].toInt() and 0x0F) * 4
            var sum = (0 until headerLength step 2).sumOf {
                ((packet[it].toInt() and 0xFF) shl 8) or (packet[it + 1].toInt() and 0xFF)
            }
            while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum
        }
    }
}
