/*
 * Round-trips a blob through QuarantineCrypto and shows that decrypt refuses a changed byte, a
 * different key and a blob too short to hold its framing.
 */
package com.obvelin.obvelin.reputation

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QuarantineCryptoTest {

    @Test
    fun `a sealed file opens whole and only unchanged under its own key`() {
        val key = QuarantineCrypto.newKey()
        val plain = "quarantined payload".toByteArray()
        val sealed = QuarantineCrypto.encrypt(plain, key)
        // Sealing adds a fixed 28 bytes to the plaintext length.
        assertEquals(plain.size + 28, sealed.size)
        assertArrayEquals(plain, QuarantineCrypto.decrypt(sealed, key))

        // Changing a single byte inside the sealed blob is enough to fail the tag check.
        val altered = sealed.copyOf().apply { this[20] = (this[20] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { QuarantineCrypto.decrypt(altered, key) }
        assertThrows(AEADBadTagException::class.java) { QuarantineCrypto.decrypt(sealed, QuarantineCrypto.newKey()) }
        // A 12-byte blob is refused by the length check before any decryption.
        val short = assertThrows(IllegalArgumentException::class.java) { QuarantineCrypto.decrypt(ByteArray(12), key) }
        assertEquals("Quarantine blob is too short.", short.message)
    }
}
