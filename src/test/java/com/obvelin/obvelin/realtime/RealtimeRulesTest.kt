/*
 * Plain JVM tests of the app-inspector rules and the ransomware canary, with no Android runtime.
 * classify maps an AppFacts record to a verdict with ordered reasons, and the canary is fed paths
 * and millisecond times directly.
 */
package com.obvelin.obvelin.realtime

import com.obvelin.obvelin.realtime.RealtimeAppInspector.AppFacts
import com.obvelin.obvelin.realtime.RealtimeAppInspector.Source
import com.obvelin.obvelin.realtime.RealtimeAppInspector.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RealtimeRulesTest {

    /**
     * A store-installed baseline with every risk flag off; each case copies it and turns on only
     * the flags under test.
     */
    private val plain = AppFacts(
        label = "App", isSystem = false, source = Source.STORE, hasAccessibilityService = false,
        hasDeviceAdmin = false, canInstallPackages = false, requestsSms = false, requestsContacts = false,
        canDrawOverlays = false, isDebuggable = false, isTestOnly = false,
    )

    @Test
    fun `system apps are safe, the trojan pattern is dangerous anywhere and sideloaded SMS asks for review`() {
        val trojan = plain.copy(requestsSms = true, requestsContacts = true, hasAccessibilityService = true)
        // isSystem outweighs both the trojan flags and debuggability, giving SAFE with no reasons.
        assertEquals(Verdict.SAFE to emptyList<String>(), RealtimeAppInspector.classify(trojan.copy(isSystem = true, isDebuggable = true)))
        assertEquals(
            Verdict.DANGEROUS to listOf("SMS + contacts + Accessibility (banking-trojan pattern)"),
            RealtimeAppInspector.classify(trojan),
        )
        // Sideloading and SMS each add a reason, in this order, and together they only reach
        // REVIEW.
        assertEquals(
            Verdict.REVIEW to listOf("Installed from outside a trusted store", "Requests SMS access"),
            RealtimeAppInspector.classify(plain.copy(source = Source.SIDELOADED, requestsSms = true)),
        )
    }

    @Test
    fun `the canary trips on three distinct files within five seconds and not on re-saves`() {
        val sweep = RansomwareCanary()
        assertFalse(sweep.record("a", 0))
        assertFalse(sweep.record("b", 1_000))
        // The third distinct file at exactly 5_000 ms after the first still counts, so the window
        // includes its end.
        assertTrue(sweep.record("c", 5_000))

        val slow = RansomwareCanary()
        slow.record("a", 0)
        slow.record("b", 1_000)
        assertFalse(slow.record("c", 5_001))

        val resaves = RansomwareCanary()
        // Re-saving "a" counts once, so "b" is only the second distinct file.
        resaves.record("a", 0)
        resaves.record("a", 10)
        assertFalse(resaves.record("b", 20))
    }
}
