// Stand-in for an upstream DNS resolver, an outside server that this machine can't reach.
// Compiled with the tests only. It answers A queries over UDP on a loopback address from the names
// and addresses it is given, and NXDOMAIN for every other name or query type.
package stubs.servers

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class LocalDnsServer(host: String, port: Int, private val records: Map<String, String>) : Closeable {

    private val socket = DatagramSocket(InetSocketAddress(host, port))

    init {
        thread(isDaemon = true, name = "LocalDnsServer") { serve() }
    }

    private fun serve() {
        val buffer = ByteArray(512)
        while (true) {
            val request = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(request)
                val reply = answer(buffer)
                socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
            } catch (e: IOException) {
                if (socket.isClosed) return
            }
        }
    }

    private fun answer(query: ByteArray): ByteArray {
        var index = 12
        val labels = mutableListOf<String>()
        while (query[index].toInt() != 0) {
            val length = query[index].toInt() and 0xFF
            labels += String(query, index + 1, length, Charsets.US_ASCII)
            index += 1 + length
        }
        val qType = ((query[index + 1].toInt() and 0xFF) shl 8) or (query[index + 2].toInt() and 0xFF)
        val address = records[labels.joinToString(".").lowercase()]?.takeIf { qType == 1 }
        val out = ByteArrayOutputStream()
        out.write(query, 0, 2)
        // QR and the query's RD; RA, and RCODE 3 (NXDOMAIN) when there is no answer.
        out.write(0x80 or (query[2].toInt() and 0x01))
        out.write(if (address == null) 0x83 else 0x80)
        out.write(byteArrayOf(0, 1, 0, if (address == null) 0 else 1, 0, 0, 0, 0))
        out.write(query, 12, index + 5 - 12)
        if (address != null) {
            out.write(byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
            out.write(InetAddress.getByName(address).address)
        }
        return out.toByteArray()
    }

    override fun close() = socket.close()
}
