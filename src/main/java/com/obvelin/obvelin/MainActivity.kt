/*
 * Builds the screen in code, shows the licence state and returns right there unless the status is
 * trial or licensed; only past that check does it schedule the 12-hourly scan work, add the scan
 * button, the shield switch and two alert lines, and start the package receiver and folder
 * observers that onDestroy later undoes. File picks and VPN consent both come back through
 * onActivityResult, told apart by the two request codes. Scans run on their own thread and post
 * the report to the UI thread, while both folder observers feed one shared canary, locked on
 * itself.
 */
package com.obvelin.obvelin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.obvelin.obvelin.realtime.RansomwareCanary
import com.obvelin.obvelin.realtime.RealtimeAppInspector
import com.obvelin.obvelin.reputation.FileScanner
import com.obvelin.obvelin.reputation.ScheduledScanWorker
import com.obvelin.obvelin.vpn.ProtectionPreferences
import com.obvelin.obvelin.vpn.ShieldVpnService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The launcher screen. It shows the licence state and, only while that is a trial or a licence,
 * sets the protection jobs going: file scans, the Network Shield, the scheduled threat-intel
 * update, and, while the screen is open, new-app inspection and the ransomware canary.
 */
class MainActivity : Activity() {

    /**
     * The lateinit views are assigned only after the licence check in onCreate, so on an expired
     * or tampered ledger they stay unset and nothing may touch them.
     */
    private lateinit var content: LinearLayout
    private lateinit var scanResult: TextView
    private lateinit var appAlert: TextView
    private lateinit var canaryAlert: TextView
    private lateinit var shieldSwitch: Switch
    /**
     * One canary for both watched folders, so a sweep counts across Documents and Downloads
     * together; every record and reset runs under a lock on this object because observer events
     * arrive off the main thread.
     */
    private val canary = RansomwareCanary()
    /**
     * Stays empty, and packageReceiver stays null, when onCreate returns at the licence check, so
     * onDestroy then has nothing to stop or unregister.
     */
    private var observers = emptyList<FileObserver>()
    private var packageReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(content) })

        // The state map is read for "status", "remainingSeconds" (a Long) and an optional
        // "reason".
        val licence = AndroidLicenseManager(this).state()
        addText(describeLicence(licence))
        if (licence["status"] != "trial" && licence["status"] != "licensed") return

        // KEEP leaves an already queued schedule alone, so opening the screen again does not
        // restart the 12-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            ScheduledScanWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ScheduledScanWorker::class.java, 12, TimeUnit.HOURS).build(),
        )

        content.addView(Button(this).apply {
            text = "Scan files"
            setOnClickListener { pickFiles() }
        })
        scanResult = addText("")
        shieldSwitch = Switch(this).apply {
            text = "Network Shield"
            isChecked = ProtectionPreferences.isShieldEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on -> setShield(on) }
        }
        content.addView(shieldSwitch)
        // A stored "on" choice restarts the shield at launch, which may first pass through the
        // consent screen.
        if (shieldSwitch.isChecked) startShield()
        appAlert = addText("")
        canaryAlert = addText("")

        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // For a "package:com.example.app" URI the scheme-specific part is the package
                // name; with no data, or when inspect returns null, no alert is shown.
                val result = RealtimeAppInspector(context).inspect(intent.data?.schemeSpecificPart ?: return) ?: return
                appAlert.text = "New app ${result.label}: ${result.verdict}" +
                    result.reasons.joinToString("") { "\n- $it" }
            }
        }
        val added = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        registerReceiver(packageReceiver, added, RECEIVER_EXPORTED)
        observers = listOf(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)
            .map { watch(Environment.getExternalStoragePublicDirectory(it)) }
    }

    override fun onDestroy() {
        packageReceiver?.let(::unregisterReceiver)
        observers.forEach { it.stopWatching() }
        super.onDestroy()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Refused consent unchecks the switch, which fires its listener with false, so
            // setShield stores "off" and stops the service as well.
            REQUEST_VPN ->
                if (resultCode == RESULT_OK) startService(shieldService())
                else shieldSwitch.isChecked = false
            // A cancelled pick or a result with no data scans nothing.
            REQUEST_FILES -> if (resultCode == RESULT_OK && data != null) scan(pickedUris(data))
        }
    }

    /**
     * Views are appended in call order, so the screen reads top to bottom in the order of these
     * calls; the view is returned so callers can update it later.
     */
    private fun addText(value: String) = TextView(this).also {
        it.text = value
        content.addView(it)
    }

    /**
     * Worked example: 1_296_000 s gives "15 d 0 h 0 min", and 90_061 s gives 1 d (90_061 /
     * 86_400), 1 h (3_661 / 3_600) and 1 min (61 / 60); the cast throws if remainingSeconds is
     * absent or not a Long.
     */
    private fun describeLicence(state: Map<String, Any?>): String {
        val seconds = state["remainingSeconds"] as Long
        return "Status: ${state["status"]}\n" +
            "Time left: ${seconds / 86_400} d ${seconds % 86_400 / 3_600} h ${seconds % 3_600 / 60} min" +
            (state["reason"]?.let { "\nReason: $it" } ?: "")
    }

    @Suppress("DEPRECATION")
    private fun pickFiles() {
        // Any MIME type may be picked, and several files at once.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_FILES)
    }

    /**
     * Several picks arrive as clipData and a single pick as data; with neither the list is empty.
     */
    private fun pickedUris(data: Intent): List<Uri> =
        data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(data.data)

    private fun scan(uris: List<Uri>) {
        scanResult.text = "Scanning ${uris.size} file(s)…"
        // The scan reads file content off the main thread; only the finished report is posted
        // back, since views may be touched only on the UI thread.
        thread(name = "FileScan") {
            val result = FileScanner(this).scan(uris)
            @Suppress("UNCHECKED_CAST")
            val files = result["files"] as List<Map<String, Any?>>
            val report = files.joinToString("\n") { "${it["name"]}: ${it["verdict"]} — ${it["reason"]}" } +
                "\nThreats found: ${result["threatCount"]}"
            runOnUiThread { scanResult.text = report }
        }
    }

    private fun shieldService() = Intent(this, ShieldVpnService::class.java)

    /**
     * The choice is stored before the service starts, because ShieldVpnService checks it in
     * onStartCommand and stops itself when it reads "off".
     */
    private fun setShield(on: Boolean) {
        ProtectionPreferences.setShieldEnabled(this, on)
        if (on) startShield() else stopService(shieldService())
    }

    @Suppress("DEPRECATION")
    private fun startShield() {
        // prepare gives null once consent exists; otherwise its intent opens the consent dialog,
        // whose answer returns as REQUEST_VPN.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN)
        else startService(shieldService())
    }

    @Suppress("DEPRECATION")
    private fun watch(dir: File) = object : FileObserver(dir.path, CREATE or MODIFY or MOVED_TO) {
        override fun onEvent(event: Int, path: String?) {
            if (path == null) return
            // record returns true once a sweep is seen, and resetting inside the same lock means
            // the next alert needs a fresh burst; in the rules test, files at 0, 1_000 and 5_000
            // ms trip it, but not a third file at 5_001 ms.
            val sweep = synchronized(canary) {
                canary.record(File(dir, path).path, SystemClock.elapsedRealtime()).also { if (it) canary.reset() }
            }
            // Observer events are delivered off the main thread, so the warning is posted to the
            // UI thread.
            if (sweep) runOnUiThread {
                canaryAlert.text = "Warning: many files changed at once — a likely ransomware encryption sweep"
            }
        }
    }.apply { startWatching() }

    /**
     * These codes tell the file-picker result apart from the VPN-consent result in
     * onActivityResult.
     */
    private companion object {
        const val REQUEST_FILES = 1
        const val REQUEST_VPN = 2
    }
}
