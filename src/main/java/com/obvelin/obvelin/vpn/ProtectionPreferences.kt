/*
 * Stores the Network Shield on/off flag in a private SharedPreferences file, and reads it as off
 * until a value has been saved.
 */
package com.obvelin.obvelin.vpn

import android.content.Context

/**
 * Tiny SharedPreferences wrapper for the Network Shield toggle.
 */
object ProtectionPreferences {
    private const val PREFS = "obvelin_protection"
    private const val KEY_SHIELD_ENABLED = "network_shield_enabled"

    fun isShieldEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHIELD_ENABLED, false)

    fun setShieldEnabled(context: Context, enabled: Boolean) {
        // apply() updates memory at once and writes to disk in the background, so later reads see
        // the new value right away.
        prefs(context).edit().putBoolean(KEY_SHIELD_ENABLED, enabled).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
