package com.obvelin.obvelin.reputation

/**
 * Streaming detector for the EICAR anti-malware test file.
 *
 * The EICAR file is the standard harmless test file antivirus vendors use
 * to verify detection, so it serves as an end-to-end test of the scanner.
 *
 * The scanner reads each file as a stream, so this keeps only a rolling
 * tail window between chunks to catch a signature that straddles a read
 * boundary — it never buffers a whole file.
 */
class EicarMatcher {

    /**
     * Holds at most SIGNATURE.size - 1 bytes. A match needing a whole signature of earlier bytes
     * would already have been found, so this is enough to complete any match that straddles
     * chunks.
     */
    private val tail = ByteArray(SIGNATURE.size - 1)
    private var tailLen = 0

    /** True once [update] has seen the EICAR signature. */
    var found: Boolean = false
        private set

    /** Feed the first [count] bytes of [chunk]; ignored once [found]. */
    fun update(chunk: ByteArray, count: Int) {
        // Zero-length reads add nothing, and a negative count must never reach arraycopy.
        if (found || count <= 0) return

        val combinedLen = tailLen + count
        val combined = ByteArray(combinedLen)
        System.arraycopy(tail, 0, combined, 0, tailLen)
        System.arraycopy(chunk, 0, combined, tailLen, count)

        if (indexOf(combined)) {
            found = true
            return
        }

        // Carry the last (SIGNATURE.size - 1) bytes so a match split across
        // chunk boundaries is caught on the next call.
        val keep = minOf(tail.size, combinedLen)
        // Keeps the newest bytes. If fewer than tail.size bytes have arrived so far, all of them
        // are kept.
        System.arraycopy(combined, combinedLen - keep, tail, 0, keep)
        tailLen = keep
    }

    private fun indexOf(data: ByteArray): Boolean {
        val n = SIGNATURE.size
        if (data.size < n) return false
        var i = 0
        val last = data.size - n
        while (i <= last) {
            var j = 0
            while (j < n) {
                if (data[i + j] != SIGNATURE[j]) break
                j++
            }
            if (j == n) return true
            i++
        }
        return false
    }

    companion object {
        val SIGNATURE =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
                .toByteArray(Charsets.US_ASCII)
    }
}
