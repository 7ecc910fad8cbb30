package com.obvelin.obvelin.reputation

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM helpers for sealing a file's bytes at rest inside the quarantine folder. GCM gives
 * confidentiality plus tamper detection, so a quarantined payload can never be silently modified.
 *
 * The blob format is `IV (12 bytes) || ciphertext || tag(16)`. Keys are 256-bit.
 */
object QuarantineCrypto {

    private const val KEY_LENGTH = 32
    private const val IV_LENGTH = 12
    /**
     * 128-bit tag, i.e. the 16 bytes doFinal appends to the ciphertext.
     */
    private const val TAG_BITS = 128

    /** Generates a fresh random 256-bit key. */
    fun newKey(): ByteArray = ByteArray(KEY_LENGTH).also { SecureRandom().nextBytes(it) }

    /** Encrypts [plain] under [key], returning `IV || ciphertext || tag`. */
    fun encrypt(plain: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_LENGTH) { "A 256-bit key is required." }
        // A fresh IV every call; reusing an IV under the same GCM key breaks both secrecy and
        // tamper detection.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(plain)
        // Blob size is plain.size + 28, e.g. 100 plain bytes give 128.
        return iv + sealed
    }

    /** Decrypts an `IV || ciphertext || tag` [blob] produced by [encrypt]. */
    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_LENGTH) { "A 256-bit key is required." }
        require(blob.size > IV_LENGTH) { "Quarantine blob is too short." }
        val iv = blob.copyOfRange(0, IV_LENGTH)
        val sealed = blob.copyOfRange(IV_LENGTH, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        // Throws instead of returning bytes when the tag check fails: wrong key, altered IV or
        // altered ciphertext.
        return cipher.doFinal(sealed)
    }
}
