package com.obvelin.obvelin.vpn

import com.obvelin.obvelin.dnsQuery
import com.obvelin.obvelin.vpn.ShieldVpnServiceTest.Companion.headerSum
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsPacketTest {

    @Test
    fun `packets that are short, not IPv4, not UDP or use a name pointer are refused`() {
        val query = dnsQuery("a.example")
        assertNull(DnsPacket.parseQuery(query, 27))
        assertNull(DnsPacket.parseQuery(query.copyOf().apply { this[0] = 0x65 }, query.size))
        assertNull(DnsPacket.parseQuery(query.copyOf().apply { this[9] = 6 }, query.size))
        assertNull(DnsPacket.parseQuery(query.copyOf().apply { this[40] = 0xC0.toByte() }, query.size))
    }

    @Test
    fun `a header with options is parsed past them`() {
        val query = DnsPacket.parseQuery(dnsQuery("Options.Example", qType = 28, options = 2), 200)
        assertEquals(28, query!!.ipHeaderLength)
        assertEquals(36, query.dnsOffset)
        assertEquals("options.example", query.host)
        assertEquals(28, query.qType)
    }

    @Test
    fun `a forward response carries the reply with ports and addresses swapped`() {
        val packet = dnsQuery("a.example", options = 1)
        val query = DnsPacket.parseQuery(packet, packet.size)!!
        val reply = ByteArray(40) { it.toByte() }
        val response = DnsPacket.buildForwardResponse(query, reply, 30)
        assertEquals(24 + 8 + 30, response.size)
        assertEquals(response.size, response[3].toInt())
        assertEquals(38, response[24 + 5].toInt())
        assertArrayEquals(packet.copyOfRange(16, 20), response.copyOfRange(12, 16))
        assertArrayEquals(packet.copyOfRange(24, 26), response.copyOfRange(26, 28))
        assertArrayEquals(reply.copyOf(30), response.copyOfRange(32, 62))
        assertEquals(0xFFFF, headerSum(response))
        assertEquals("10.0.0.2", DnsPacket.destinationIpv4(response, response.size))
    }
}
