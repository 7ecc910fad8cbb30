package com.obvelin.obvelin.vpn

/**
 * Minimal IP/UDP/DNS packet handling for the VPN adapter.
 *
 * Everything operates on the raw IPv4 packet bytes: queries are parsed in
 * place and responses are built by reusing the query's IP header with the
 * addresses and ports swapped.
 *
 * All multi-byte fields on the wire are big-endian (network order).
 */
object DnsPacket {

    private const val IP_VERSION_4 = 4
    private const val PROTO_UDP = 17
    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28

    /**
     * A parsed query: the offsets needed to rebuild a response in place, plus
     * the first question as plain fields for the policy decision.
     */
    data class Query(
        val packet: ByteArray,
        val ipHeaderLength: Int,
        val dnsOffset: Int,
        val host: String,
        val qType: Int
    )

    /** Parses an IPv4/UDP/DNS query, or returns null for anything we don't handle. */
    fun parseQuery(packet: ByteArray, length: Int): Query? {
        /**
         * 28 bytes is the smallest IPv4 header (20) plus the UDP header (8). Anything shorter
         * cannot carry a UDP datagram.
         */
        if (length < 28) return null

        val version = (packet[0].toInt() ushr 4) and 0xF
        if (version != IP_VERSION_4) return null
        /**
         * IHL counts 32-bit words, so the header is 0 to 60 bytes in steps of 4. For example, a
         * first byte of 0x45 gives 5 * 4 = 20.
         */
        val ipHeaderLength = (packet[0].toInt() and 0xF) * 4
        /**
         * Options may lengthen the header, but there must still be room for the 8-byte UDP header
         * after it.
         */
        if (ipHeaderLength < 20 || ipHeaderLength > length - 8) return null

        val protocol = packet[9].toInt() and 0xFF
        if (protocol != PROTO_UDP) return null

        val dnsOffset = ipHeaderLength + 8
        // UDP header is 8 bytes; require at least the DNS header after it.
        if (dnsOffset + 12 > length) return null

        val question = parseQuestion(packet, dnsOffset, length) ?: return null
        return Query(packet, ipHeaderLength, dnsOffset, question.first, question.second)
    }

    private fun parseQuestion(
        packet: ByteArray,
        dnsOffset: Int,
        length: Int
    ): Pair<String, Int>? {
        // QDCOUNT at offset 4 of the DNS header must be >= 1.
        val qdCount = readUShort(packet, dnsOffset + 4)
        if (qdCount < 1) return null

        var index = dnsOffset + 12
        val name = StringBuilder()
        var labels = 0
        while (true) {
            // Every bound is the packet length, not packet.size, because the buffer may be larger
            // than the packet in it.
            if (index >= length) return null
            val labelLen = packet[index].toInt() and 0xFF
            if (labelLen == 0) {
                index++
                break
            }
            // Compression pointers can't legally appear in a query's QNAME.
            if (labelLen and 0xC0 != 0) return null
            index++
            if (index + labelLen > length) return null
            if (name.isNotEmpty()) name.append('.')
            for (i in 0 until labelLen) {
                // Each byte becomes one char with no decoding, so non-ASCII label bytes are kept
                // as they are.
                name.append((packet[index + i].toInt() and 0xFF).toChar())
            }
            index += labelLen
            labels++
            if (labels > 127) return null
        }

        // QTYPE and QCLASS need 4 bytes after the root label, even though only QTYPE is read.
        if (index + 4 > length) return null
        val qType = readUShort(packet, index)
        // A QNAME that is only the root label yields an empty name and is rejected.
        if (name.isEmpty()) return null
        // QCLASS ignored; we answer IN regardless.
        return Pair(name.toString().lowercase(), qType)
    }

    /**
     * Builds a complete IPv4/UDP/DNS response to [query]. For A and AAAA
     * queries it echoes the question and returns one answer pointing at
     * `0.0.0.0` / `::`; for any other record type it returns NXDOMAIN with
     * no answer.
     */
    fun buildSinkholeResponse(query: Query): ByteArray {
        val packet = query.packet
        val ipHeaderLength = query.ipHeaderLength
        val dnsOffset = query.dnsOffset

        // Locate the end of the QNAME + QTYPE + QCLASS so we can echo it.
        var index = dnsOffset + 12
        while (index < packet.size) {
            val len = packet[index].toInt() and 0xFF
            if (len == 0) break
            index += 1 + len
        }
        // The loop stops with index on the zero root label, so the question ends 5 bytes later.
        // With a 20-byte IP header and the name "a.bc" (6 name bytes), dnsOffset is 28, index is
        // 46, questionEnd is 51 and questionLength is 23.
        val questionEnd = index + 5 // 1 (root label) + 2 (QTYPE) + 2 (QCLASS)
        val questionLength = questionEnd - dnsOffset
        val questionSection = questionLength - 12

        val blockedType = query.qType == TYPE_A || query.qType == TYPE_AAAA
        val answerRecordLength = if (!blockedType) 0 else if (query.qType == TYPE_A) 16 else 28
        // dnsLength is the DNS message plus the 8-byte UDP header, which is why it is also written
        // as the UDP length. An A answer is 2 name + 2 type + 2 class + 4 TTL + 2 RDLENGTH + 4
        // RDATA = 16 bytes. AAAA has 16 RDATA bytes, giving 28.
        val dnsLength = questionLength + answerRecordLength + 8
        val totalLength = ipHeaderLength + dnsLength

        val response = ByteArray(totalLength)

        // --- IP header: copy the original (so version/IHL/etc. are right) and patch.
        System.arraycopy(packet, 0, response, 0, ipHeaderLength)
        writeUShort(response, 2, totalLength) // total length
        response[8] = 64 // TTL
        // Swap the source (bytes 12-15) and destination (bytes 16-19) addresses.
        for (i in 0 until 4) {
            val a = response[12 + i]
            response[12 + i] = response[16 + i]
            response[16 + i] = a
        }
        // The checksum field must be zero while summing, or the query's old checksum would be
        // folded into the new one.
        response[10] = 0; response[11] = 0
        writeUShort(response, 10, ipChecksum(response, 0, ipHeaderLength))

        // --- UDP header: reverse ports, length, zero checksum.
        response[ipHeaderLength] = packet[ipHeaderLength + 2]
        response[ipHeaderLength + 1] = packet[ipHeaderLength + 3]
        response[ipHeaderLength + 2] = packet[ipHeaderLength]
        response[ipHeaderLength + 3] = packet[ipHeaderLength + 1]
        writeUShort(response, ipHeaderLength + 4, dnsLength)
        // Over IPv4 a zero UDP checksum means none was computed, so the payload is never summed.
        response[ipHeaderLength + 6] = 0; response[ipHeaderLength + 7] = 0

        // --- DNS header + echoed question section.
        val d = ipHeaderLength
        response[d + 8] = packet[dnsOffset]          // transaction id
        response[d + 9] = packet[dnsOffset + 1]
        // Only the RD bit survives from the query's flags, so opcode, AA and TC are cleared. 0x80
        // sets QR to mark a response.
        response[d + 10] = ((packet[dnsOffset + 2].toInt() and 0x01) or 0x80).toByte() // QR=1, keep RD
        // RCODE 3 is NXDOMAIN. RA is set in both cases.
        response[d + 11] = ((if (blockedType) 0x00 else 0x03) or 0x80).toByte()        // RA=1, RCODE=3 for non-A/AAAA
        writeUShort(response, d + 12, 1)              // QDCOUNT
        writeUShort(response, d + 14, if (blockedType) 1 else 0) // ANCOUNT
        writeUShort(response, d + 16, 0)              // NSCOUNT
        writeUShort(response, d + 18, 0)              // ARCOUNT

        System.arraycopy(packet, dnsOffset + 12, response, d + 20, questionSection)

        if (blockedType) {
            // --- Answer: 0.0.0.0 for A, :: for AAAA.
            val a = d + 20 + questionSection
            // 0xC00C is a compression pointer, marked by the top two bits, to offset 12 of the DNS
            // message, where the echoed QNAME starts.
            writeUShort(response, a, 0xC00C)          // NAME = pointer to the question
            writeUShort(response, a + 2, query.qType) // TYPE
            writeUShort(response, a + 4, 1)           // CLASS IN
            // A zero TTL tells the receiver not to cache the answer.
            writeUInt(response, a + 6, 0)             // TTL
            val rdLength = if (query.qType == TYPE_A) 4 else 16
            writeUShort(response, a + 10, rdLength)
            // RDATA all-zero (0.0.0.0 / ::) — already zero-initialised.
        }

        return response
    }

    /** Builds a forward response: the resolved [dnsReply] returned to the app. */
    fun buildForwardResponse(
        query: Query,
        dnsReply: ByteArray,
        replyLength: Int
    ): ByteArray {
        val packet = query.packet
        val ipHeaderLength = query.ipHeaderLength
        // The response is the IP header, an 8-byte UDP header, then replyLength bytes copied from
        // dnsReply.
        val dnsLength = replyLength + 8
        val totalLength = ipHeaderLength + dnsLength
        val response = ByteArray(totalLength)

        System.arraycopy(packet, 0, response, 0, ipHeaderLength)
        writeUShort(response, 2, totalLength)
        response[8] = 64
        for (i in 0 until 4) {
            val a = response[12 + i]
            response[12 + i] = response[16 + i]
            response[16 + i] = a
        }
        response[10] = 0; response[11] = 0
        writeUShort(response, 10, ipChecksum(response, 0, ipHeaderLength))

        response[ipHeaderLength] = packet[ipHeaderLength + 2]
        response[ipHeaderLength + 1] = packet[ipHeaderLength + 3]
        response[ipHeaderLength + 2] = packet[ipHeaderLength]
        response[ipHeaderLength + 3] = packet[ipHeaderLength + 1]
        writeUShort(response, ipHeaderLength + 4, dnsLength)
        response[ipHeaderLength + 6] = 0; response[ipHeaderLength + 7] = 0

        System.arraycopy(dnsReply, 0, response, ipHeaderLength + 8, replyLength)
        return response
    }

    /** The full DNS message bytes (without IP/UDP) of a query, for forwarding. */
    fun dnsPayload(query: Query, length: Int): ByteArray =
        query.packet.copyOfRange(query.dnsOffset, length)

    /** Extracts the IPv4 destination address as a dotted string. */
    fun destinationIpv4(packet: ByteArray, length: Int): String? {
        if (length < 20) return null
        // Only the version is checked. Bytes 16-19 are read whatever the protocol.
        if (((packet[0].toInt() ushr 4) and 0xF) != IP_VERSION_4) return null
        val a = packet[16].toInt() and 0xFF
        val b = packet[17].toInt() and 0xFF
        val c = packet[18].toInt() and 0xFF
        val d = packet[19].toInt() and 0xFF
        return "$a.$b.$c.$d"
    }

    // --- Checksums / byte helpers ----------------------------------------

    private fun ipChecksum(data: ByteArray, start: Int, length: Int): Int {
        var sum = 0L
        var i = start
        val end = start + length
        while (i + 1 < end) {
            // The header is summed as 16-bit big-endian words. An odd trailing byte is padded with
            // a zero low byte.
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < end) sum += (data[i].toInt() and 0xFF) shl 8
        // Carries are added back into the low 16 bits. For example, 0x12345 becomes 0x2345 + 1 =
        // 0x2346.
        while (sum shr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        // The complement is stored, so re-summing a correct header, checksum included, gives
        // 0xFFFF.
        return (sum.inv() and 0xFFFF).toInt()
    }

    private fun readUShort(b: ByteArray, offset: Int): Int =
        ((b[offset].toInt() and 0xFF) shl 8) or (b[offset + 1].toInt() and 0xFF)

    private fun writeUShort(b: ByteArray, offset: Int, value: Int) {
        b[offset] = ((value ushr 8) and 0xFF).toByte()
        b[offset + 1] = (value and 0xFF).toByte()
    }

    private fun writeUInt(b: ByteArray, offset: Int, value: Int) {
        b[offset] = ((value ushr 24) and 0xFF).toByte()
        b[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        b[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        b[offset + 3] = (value and 0xFF).toByte()
    }
}
