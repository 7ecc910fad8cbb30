package com.obvelin.obvelin.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The Network Shield: a local VPN that takes the device's DNS traffic and the routes to
 * [IpBlocklist]'s addresses. Packets to a blocked address are dropped, queries for a blocked
 * domain get a [DnsPacket] sinkhole answer, and every other query is relayed to the network's own
 * resolver.
 */
class ShieldVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var relay: Thread? = null
    @Volatile private var upstream: InetAddress? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ProtectionPreferences.isShieldEnabled(this)) {
            stop()
            stopSelf()
            return START_NOT_STICKY
        }
        if (tunnel != null) return START_STICKY
        // The network's first DNS server answers every query that is not blocked.
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        upstream = connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers?.firstOrNull()
        val virtualDns = InetAddress.getByName(VIRTUAL_DNS)
        val builder = Builder()
            .setSession("Network Shield")
            .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
            .addDnsServer(virtualDns)
            .addRoute(virtualDns, 32)
        IpBlocklist.routableAddresses(this).forEach { builder.addRoute(InetAddress.getByName(it), 32) }
        // establish() gives null while the VPN consent is missing; the switch then stops the service.
        val fd = builder.establish() ?: return START_NOT_STICKY
        tunnel = fd
        relay = thread(name = "NetworkShield") { relay(fd) }
        return START_STICKY
    }

    /** The reply to write back for one packet read from the interface, or null to drop it. */
    fun handle(packet: ByteArray, length: Int): ByteArray? {
        val destination = DnsPacket.destinationIpv4(packet, length)
        if (destination != null && IpBlocklist.shared(this).isBlocked(destination)) return null
        val query = DnsPacket.parseQuery(packet, length) ?: return null
        if (DomainBlocklist.shared(this).isBlocked(query.host)) return DnsPacket.buildSinkholeResponse(query)
        val resolver = upstream ?: return null
        return DatagramSocket().use { socket ->
            // The relayed query must leave through the real network, not back into this VPN.
            protect(socket)
            socket.soTimeout = UPSTREAM_TIMEOUT_MS
            val payload = DnsPacket.dnsPayload(query, length)
            socket.send(DatagramPacket(payload, payload.size, resolver, DNS_PORT))
            val reply = DatagramPacket(ByteArray(MAX_PACKET), MAX_PACKET)
            socket.receive(reply)
            DnsPacket.buildForwardResponse(query, reply.data, reply.length)
        }
    }

    private fun relay(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val packet = ByteArray(MAX_PACKET)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val length = input.read(packet)
                if (length < 0) break
                // The interface is non-blocking: 0 means nothing to read yet.
                if (length == 0) Thread.sleep(IDLE_MS)
                else runCatching { handle(packet, length) }.getOrNull()?.let(output::write)
            }
        } catch (e: Exception) {
            // The interface was closed or the thread interrupted: the shield is off.
        }
    }

    private fun stop() {
        relay?.interrupt()
        relay = null
        tunnel?.close()
        tunnel = null
    }

    override fun onRevoke() {
        stop()
        stopSelf()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private companion object {
        const val TUNNEL_ADDRESS = "10.111.222.1"
        const val VIRTUAL_DNS = "10.111.222.2"
        const val DNS_PORT = 53
        const val MAX_PACKET = 32_767
        const val UPSTREAM_TIMEOUT_MS = 5_000
        const val IDLE_MS = 50L
    }
}
