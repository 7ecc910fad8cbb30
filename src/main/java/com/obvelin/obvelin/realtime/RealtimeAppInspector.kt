/*
 * Resolves an installed package through PackageManager and turns it into a labelled risk verdict
 * with human-readable reasons. inspect calls gather, which reads the package's permissions,
 * services, receivers, flags and installer into a device-free AppFacts. The installer name is
 * mapped to a Source by classifySource, and the companion classify then applies the verdict
 * policy. Every PackageManager lookup is wrapped in runCatching, so any lookup failure becomes
 * null or a fallback value instead of an exception.
 */
package com.obvelin.obvelin.realtime

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * REAL-TIME APP INSPECTION - collects a package's signals from PackageManager (install source,
 * system vs not, dangerous declarations) and returns a risk [Result].
 *
 * [classify] is pure (no Android APIs) so the verdict policy is unit-testable in isolation.
 */
class RealtimeAppInspector(private val context: Context) {

    enum class Verdict { SAFE, REVIEW, DANGEROUS }
    enum class Source { STORE, SYSTEM, SIDELOADED, UNKNOWN }

    data class Result(val label: String, val verdict: Verdict, val reasons: List<String>)

    /** Inspect an installed package. Returns null if it can't be resolved. */
    fun inspect(packageName: String): Result? {
        /**
         * A package that cannot be resolved, or that has no applicationInfo, yields null here
         * rather than a SAFE result.
         */
        val facts = gather(packageName) ?: return null
        val (verdict, reasons) = classify(facts)
        return Result(facts.label, verdict, reasons)
    }

    private fun gather(packageName: String): AppFacts? {
        val pm = context.packageManager
        // The signature flag depends on the API level because GET_SIGNATURES is deprecated from P,
        // where GET_SIGNING_CERTIFICATES replaces it.
        val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // runCatching turns a failed lookup, such as a package that isn't installed, into null.
        val pi = runCatching {
            // From TIRAMISU the PackageInfoFlags overload takes the same bit mask widened to a
            // Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            else @Suppress("DEPRECATION") pm.getPackageInfo(packageName, flags)
        }.getOrNull() ?: return null
        val ai = pi.applicationInfo ?: return null
        val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        // These arrays are null when the manifest declares nothing of that kind, and defaulting to
        // empty makes the matching checks below false.
        val requested = pi.requestedPermissions ?: emptyArray()
        val services = pi.services ?: emptyArray()
        val receivers = pi.receivers ?: emptyArray()
        // If the label cannot be loaded, the package name stands in for it.
        val label = runCatching { pm.getApplicationLabel(ai).toString() }.getOrDefault(packageName)
        val source = classifySource(installerOf(packageName), isSystem)

        return AppFacts(
            label = label,
            isSystem = isSystem,
            source = source,
            hasAccessibilityService = services.any { it.permission == "android.permission.BIND_ACCESSIBILITY_SERVICE" },
            hasDeviceAdmin = receivers.any { it.permission == "android.permission.BIND_DEVICE_ADMIN" },
            canInstallPackages = "android.permission.REQUEST_INSTALL_PACKAGES" in requested,
            requestsSms = requested.any { it == "android.permission.READ_SMS" || it == "android.permission.RECEIVE_SMS" },
            requestsContacts = "android.permission.READ_CONTACTS" in requested,
            canDrawOverlays = "android.permission.SYSTEM_ALERT_WINDOW" in requested,
            isDebuggable = (ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            isTestOnly = (ai.flags and ApplicationInfo.FLAG_TEST_ONLY) != 0,
        )
    }

    @Suppress("DEPRECATION")
    private fun installerOf(packageName: String): String? = runCatching {
        // From R the installing package is preferred, and the initiating package is used only when
        // that is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = context.packageManager.getInstallSourceInfo(packageName)
            info.installingPackageName ?: info.initiatingPackageName
        } else context.packageManager.getInstallerPackageName(packageName)
    }.getOrNull()

    /**
     * Branch order matters, because a system app is SYSTEM whatever its installer. A null
     * installer, or a generic installer such as com.android.packageinstaller, gives SIDELOADED,
     * while any other non-null name outside both sets gives UNKNOWN.
     */
    private fun classifySource(installer: String?, isSystem: Boolean): Source = when {
        isSystem -> Source.SYSTEM
        installer in RECOGNIZED_STORES -> Source.STORE
        installer != null && installer !in PACKAGE_INSTALLERS -> Source.UNKNOWN
        else -> Source.SIDELOADED
    }

    private fun classify(facts: AppFacts): Pair<Verdict, List<String>> = Companion.classify(facts)

    /** Plain fact bag - pure data, no Android types, so [classify] is unit-testable without a device. */
    data class AppFacts(
        val label: String,
        val isSystem: Boolean,
        val source: Source,
        val hasAccessibilityService: Boolean,
        val hasDeviceAdmin: Boolean,
        val canInstallPackages: Boolean,
        val requestsSms: Boolean,
        val requestsContacts: Boolean,
        val canDrawOverlays: Boolean,
        val isDebuggable: Boolean,
        val isTestOnly: Boolean,
    )

    companion object {
        private val RECOGNIZED_STORES = setOf(
            "com.android.vending", "com.google.android.feedback", "com.amazon.venezia",
            "com.huawei.appmarket", "com.sec.android.app.samsungapps", "com.xiaomi.mipicks",
            "com.oppo.market", "com.bbk.appstore",
        )
        private val PACKAGE_INSTALLERS = setOf(
            "com.android.packageinstaller", "com.google.android.packageinstaller",
            "com.android.permissioncontroller", "com.samsung.android.packageinstaller",
        )

        /** PURE verdict policy - synthetically testable. System apps are always SAFE, and
         *  DANGEROUS requires a combination of red flags. */
        fun classify(facts: AppFacts): Pair<Verdict, List<String>> {
            // System apps return before any flag is examined, so nothing else can raise their
            // verdict.
            if (facts.isSystem) return Verdict.SAFE to emptyList()
            val reasons = mutableListOf<String>()
            // UNKNOWN installers are held to the same rules as sideloaded ones.
            val sideloaded = facts.source == Source.SIDELOADED || facts.source == Source.UNKNOWN

            if (sideloaded && facts.hasAccessibilityService) reasons.add("Sideloaded app requests Accessibility control")
            if (sideloaded && facts.hasDeviceAdmin) reasons.add("Sideloaded app requests device-admin powers")
            if (sideloaded && facts.canInstallPackages) reasons.add("Sideloaded app can install other apps")
            // This pattern applies whatever the install source, so a store app with SMS, contacts
            // and an accessibility service is still DANGEROUS.
            if (facts.requestsSms && facts.requestsContacts && facts.hasAccessibilityService) reasons.add("SMS + contacts + Accessibility (banking-trojan pattern)")

            // A DANGEROUS result carries only the red-flag reasons, and the softer concerns below
            // are never added to it.
            if (reasons.isNotEmpty()) return Verdict.DANGEROUS to reasons

            // Below the dangerous bar - surface a softer REVIEW advisory instead.
            val concerns = mutableListOf<String>()
            if (sideloaded) concerns.add("Installed from outside a trusted store")
            if (facts.canDrawOverlays) concerns.add("Can draw over other apps")
            if (facts.isDebuggable || facts.isTestOnly) concerns.add("Debug/test build")
            if (facts.requestsSms) concerns.add("Requests SMS access")
            // For example, a store-installed app whose only signal is READ_SMS gets REVIEW with
            // one concern, "Requests SMS access".
            return if (concerns.isEmpty()) Verdict.SAFE to emptyList()
            else Verdict.REVIEW to concerns
        }
    }
}
