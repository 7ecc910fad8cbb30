/*
 * Checks AndroidLicenseManager on a Robolectric device made ready by prepareDevice, with a fresh
 * manager before each test. Time moves two ways: ShadowSystemClock advances it within a boot, and
 * raising Settings.Global.BOOT_COUNT simulates a reboot. Tests reach into the manager's
 * SharedPreferences ledger directly, editing or clearing it, to prove that tampering is detected;
 * they also show that forged leases are refused without halting the trial clock, and check how the
 * device token and the bootstrap payload behave.
 */
package com.obvelin.obvelin

import android.content.Context
import android.content.pm.SigningInfo
import android.provider.Settings
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AndroidLicenseManagerTest {

    /**
     * 15 days in seconds, 1_296_000, which a fresh ledger reports as remainingSeconds.
     */
    private val trialSeconds = 15L * 24 * 3_600
    private lateinit var manager: AndroidLicenseManager

    @Before
    fun setUp() {
        prepareDevice()
        manager = AndroidLicenseManager(app)
    }

    /**
     * The manager's own preferences ledger, opened here so tests can change it without going
     * through the manager.
     */
    private fun ledger() = app.getSharedPreferences("obvelin_license_v1", Context.MODE_PRIVATE)

    @Test
    fun `a first run is a 15-day trial that counts down within a boot and is charged 6 h across boots`() {
        val first = manager.state()
        assertEquals("trial", first["status"])
        assertEquals(trialSeconds, first["remainingSeconds"])
        // One hour on the elapsed clock lowers remainingSeconds by 3_600.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        assertEquals(trialSeconds - 3_600, manager.state()["remainingSeconds"])
        // Raising the boot count from 1 to 2 reads as a reboot, which is charged 6 h on top of the
        // hour already used: 1_296_000 − 25_200 = 1_270_800.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        assertEquals(trialSeconds - 7 * 3_600, manager.state()["remainingSeconds"])
    }

    @Test
    fun `an edited ledger and a ledger cleared while its key exists read as tampered`() {
        manager.state()
        // Only remaining_ms is rewritten, to 90 days, so the ledger's stored state no longer
        // passes the manager's check.
        ledger().edit().putLong("remaining_ms", 90L * 24 * 3_600_000).commit()
        val edited = manager.state()
        assertEquals("tampered", edited["status"])
        assertEquals("The local license ledger failed its integrity check.", edited["reason"])

        // Clearing every entry while the keystore key from the first state() call still exists
        // gives a different tampered reason from editing.
        ledger().edit().clear().commit()
        val cleared = manager.state()
        assertEquals("tampered", cleared["status"])
        assertEquals("License state was removed while its device key still exists.", cleared["reason"])
    }

    @Test
    fun `a lease signed by another key or naming another key id is rejected while time still counts`() {
        manager.state()
        // Every field has a plausible value and key_id names the supported signer, so the
        // signature is the only thing wrong in the first attempt.
        val payload = JSONObject()
            .put("version", 1)
            .put("key_id", "obvelin-license-v1")
            .put("status", "licensed")
            .put("valid_for_seconds", 2_678_400)
            .put("trial_id", UUID.randomUUID().toString())
            .toString().toByteArray()
        // A new P-256 key pair that has nothing to do with the key the manager trusts.
        val foreignKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(foreignKey.private)
            update(payload)
            sign()
        }
        // Payload and signature use URL-safe Base64 without padding.
        val base64Url = Base64.getUrlEncoder().withoutPadding()
        val lease = mapOf(
            "algorithm" to "ES256",
            "key_id" to "obvelin-license-v1",
            "payload" to base64Url.encodeToString(payload),
            "signature" to base64Url.encodeToString(signature),
        )

        // An hour passes before each attempt, proving a refused lease leaves the status as trial
        // and the countdown still running.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val forged = manager.acceptLease(lease)
        assertEquals("The license lease signature is invalid.", forged["reason"])
        assertEquals("trial", forged["status"])
        assertEquals(trialSeconds - 3_600, forged["remainingSeconds"])

        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Adding the pair replaces key_id in the map, so the signer check now fails first; two
        // hours have passed in total, hence 7_200 s.
        val otherSigner = manager.acceptLease(lease + ("key_id" to "another-key"))
        assertEquals("The license lease uses an unsupported signer.", otherSigner["reason"])
        assertEquals(trialSeconds - 7_200, otherSigner["remainingSeconds"])
    }

    @Test
    fun `the device credential is sealed, read back, refused when malformed and cleared`() {
        val token = "installation-42|dvs_0123456789abcdef"
        manager.saveDeviceToken(token)
        // Reading through a second manager shows the token is stored, not just held in memory.
        assertEquals(token, AndroidLicenseManager(app).deviceToken())
        val malformed = assertThrows(IllegalArgumentException::class.java) { manager.saveDeviceToken("no-marker") }
        assertEquals("The device credential is malformed.", malformed.message)
        manager.clearDeviceToken()
        assertNull(manager.deviceToken())
    }

    @Test
    fun `removing the licence leaves the ledger expired`() {
        manager.state()
        // removeLicense already returns the expired state, and a later state() keeps it at 0
        // seconds.
        assertEquals("expired", manager.removeLicense()["status"])
        val after = manager.state()
        assertEquals("expired", after["status"])
        assertEquals(0L, after["remainingSeconds"])
    }

    @Test
    fun `the bootstrap payload needs ANDROID_ID and fingerprints the device with the signer`() {
        // With no ANDROID_ID set yet, bootstrapPayload throws before doing anything else.
        val missingId = assertThrows(IllegalArgumentException::class.java) { manager.bootstrapPayload() }
        assertEquals("Android did not provide a stable installation identifier.", missingId.message)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9e01a7b3d4c6")
        val signingInfo = SigningInfo()
        // Gives the package a signer so the fingerprint has signing data to use.
        shadowOf(signingInfo).setSignatures(arrayOf(android.content.pm.Signature("30820122")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        val payload = manager.bootstrapPayload()
        val state = manager.state()
        // The payload's trial_id and install_id must match what state() and the ledger hold.
        assertEquals(state["trialId"], payload["trial_id"])
        assertEquals(ledger().getString("install_id", null), payload["install_id"])
        assertEquals("android", payload["platform"])
        assertEquals("1.0.0", payload["client_version"])
        // Only the fingerprint's length is checked, not its value.
        assertEquals(64, (payload["hardware_fingerprint"] as String).length)
    }
}
