/*
 * Keeps two connection toggles in a private SharedPreferences file, reading each one on every get
 * and writing it asynchronously with apply.
 */
package app.m24.connect

import android.content.Context

class ConnectionSettings(context: Context) {
    private val preferences = context.getSharedPreferences("connection-settings", Context.MODE_PRIVATE)

    var compatibility: Boolean
        get() = preferences.getBoolean("compatibility", false)
        set(value) { preferences.edit().putBoolean("compatibility", value).apply() }

    /**
     * Defaults to true when never set, unlike compatibility.
     */
    var autoReconnect: Boolean
        get() = preferences.getBoolean("autoReconnect", true)
        set(value) { preferences.edit().putBoolean("autoReconnect", value).apply() }
}
