/*
 * Runs MainActivity under Robolectric and checks what its screen shows, reading every TextView of
 * the window through screenText. Scan results and file-observer alerts come from other threads, so
 * those tests wait with waitUntil, which keeps idling the main looper until the text appears. The
 * tests cover the licence gate, multi-file scanning, inspection of a newly installed app, the
 * ransomware canary in a watched folder, and the shield switch with its stored choice.
 */
package com.obvelin.obvelin

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.Switch
import com.obvelin.obvelin.reputation.EicarMatcher
import com.obvelin.obvelin.vpn.ProtectionPreferences
import com.obvelin.obvelin.vpn.ShieldVpnService
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = prepareDevice()

    /**
     * Each call builds a new activity and drives it through setup, so onCreate reads the ledger
     * and preferences again.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.screen() = screenText(window.decorView)

    /**
     * Switch is a Button subclass, so the cast also serves it; single throws unless exactly one
     * touchable of type T has this label.
     */
    private inline fun <reified T> Activity.control(label: String): T =
        window.decorView.touchables.single { it is T && (it as Button).text == label } as T

    @Test
    fun `the screen shows the trial, and an expired ledger offers no job`() {
        val trial = start().screen()
        // No time has passed since prepareDevice, so the full trial shows as 15 d 0 h 0 min.
        assertTrue(trial, trial.contains("Status: trial\nTime left: 15 d 0 h 0 min"))
        assertTrue(trial.contains("Scan files"))

        // removeLicense writes to the shared ledger, so the next activity returns right after the
        // licence text and adds neither button nor switch.
        AndroidLicenseManager(app).removeLicense()
        val expired = start().screen()
        assertTrue(expired, expired.startsWith("Status: expired\nTime left: 0 d 0 h 0 min"))
        assertFalse(expired.contains("Scan files"))
        assertFalse(expired.contains("Network Shield"))
    }

    @Test
    fun `picked files are scanned and each verdict is shown`() {
        // One file is the EICAR signature itself, one is harmless text and one is a zip holding
        // the signature under a nested path.
        val eicar = File(app.cacheDir, "eicar.com").apply { writeBytes(EicarMatcher.SIGNATURE) }
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Shopping list: milk, eggs") }
        val archive = File(app.cacheDir, "samples.zip")
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("inner/eicar.txt"))
            it.write(EicarMatcher.SIGNATURE)
        }
        val activity = start()
        activity.control<Button>("Scan files").performClick()
        // Robolectric records the picker intent instead of launching it, and the test answers it
        // with receiveResult.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

        // Three items in clipData send pickedUris down its multi-file branch.
        val picked = ClipData.newRawUri("files", Uri.fromFile(eicar)).apply {
            addItem(ClipData.Item(Uri.fromFile(notes)))
            addItem(ClipData.Item(Uri.fromFile(archive)))
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // The scan runs on the FileScan thread, so its report reaches the screen only through the
        // main looper.
        waitUntil { activity.screen().contains("Threats found") }
        val screen = activity.screen()
        assertTrue(screen, screen.contains("eicar.com: MALICIOUS — EICAR anti-malware test signature detected"))
        assertTrue(screen.contains("notes.txt: CLEAN — No known threat found"))
        assertTrue(screen.contains("samples.zip: MALICIOUS — Malware inside archive: inner/eicar.txt"))
        // Two threats: the signature file and the archive, while notes.txt is CLEAN.
        assertTrue(screen.contains("Threats found: 2"))
    }

    @Test
    fun `a newly installed sideloaded app with banking-trojan powers is shown as dangerous`() {
        val name = "com.example.flashlight"
        val activity = start()
        // The package is installed after start so that the activity's receiver is already
        // registered when the broadcast comes.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = "Flashlight"
            }
            requestedPermissions = arrayOf("android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS")
            services = arrayOf(ServiceInfo().apply {
                packageName = name
                this.name = "$name.Helper"
                permission = "android.permission.BIND_ACCESSIBILITY_SERVICE"
            })
        })
        // The install source is what the inspector uses to call the app sideloaded, the reason the
        // screen shows.
        shadowOf(app.packageManager).setInstallSourceInfo(name, "com.google.android.packageinstaller", null)
        // The "package:" URI carries the name that the receiver reads from schemeSpecificPart.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$name")))
        waitUntil { activity.screen().contains("New app") }
        val screen = activity.screen()
        assertTrue(screen, screen.contains("New app Flashlight: DANGEROUS"))
        assertTrue(screen.contains("- Sideloaded app requests Accessibility control"))
        assertTrue(screen.contains("- SMS + contacts + Accessibility (banking-trojan pattern)"))
    }

    @Test
    fun `three files changed at once in a watched folder raise the ransomware warning`() {
        val activity = start()
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // Three distinct files written in quick succession produce observer events, which the
        // canary counts as a sweep.
        for (name in listOf("a.docx", "b.xlsx", "c.pdf")) File(documents, name).writeText("encrypted")
        waitUntil { activity.screen().contains("likely ransomware encryption sweep") }
    }

    @Test
    fun `the shield switch stores the choice and starts and stops the VPN adapter`() {
        // A null prepare result means consent already exists, so startShield calls startService
        // directly with no dialog.
        ShadowVpnService.setPrepareResult(null)
        val activity = start()
        val shield = activity.control<Switch>("Network Shield")
        // Starts unchecked because no choice has been stored yet.
        assertFalse(shield.isChecked)
        shield.performClick()
        assertTrue(ProtectionPreferences.isShieldEnabled(app))
        assertEquals(ShieldVpnService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        // A fresh activity reads the stored "on" choice and starts the service at launch.
        val restarted = start()
        assertTrue(restarted.control<Switch>("Network Shield").isChecked)
        assertEquals(ShieldVpnService::class.java.name, shadowOf(restarted).nextStartedService.component!!.className)

        restarted.control<Switch>("Network Shield").performClick()
        assertFalse(ProtectionPreferences.isShieldEnabled(app))
        // Unchecking stores "off" and stops the service.
        assertEquals(ShieldVpnService::class.java.name, shadowOf(restarted).nextStoppedService.component!!.className)
    }
}
