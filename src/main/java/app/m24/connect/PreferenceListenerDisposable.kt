/*
 * Lets a Compose DisposableEffect remove a SharedPreferences change listener when the effect is
 * disposed; disposing does only that removal.
 */
package app.m24.connect

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
}
