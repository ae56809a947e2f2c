/*
 * Keeps three saved flags that decide whether to offer adding the quick tile. shouldOffer reads
 * them and passes them, with the SDK level and tunnel phase, to the pure function
 * shouldOfferQuickTile.
 */
@file:JvmName("QuickTileOnboardingKt")

package app.m24.connect

import android.content.Context

class QuickTileOnboarding(context: Context) {
    private val prefs = context.getSharedPreferences("quick-tile-onboarding", Context.MODE_PRIVATE)

    /**
     * apply saves in the background, so a read straight afterwards still sees the new value in
     * memory.
     */
    fun verified() = prefs.edit().putBoolean("verified", true).apply()
    fun dismiss() = prefs.edit().putBoolean("handled", true).apply()

    /**
     * Either answer also sets handled, so the offer stops even when value is false.
     */
    fun added(value: Boolean) =
        prefs.edit().putBoolean("added", value).putBoolean("handled", true).apply()

    fun shouldOffer(sdk: Int, phase: TunnelPhase): Boolean =
        shouldOfferQuickTile(
            sdk,
            phase,
            prefs.getBoolean("verified", false),
            prefs.getBoolean("handled", false),
            prefs.getBoolean("added", false),
        )
}

// Предложение показываем только на SDK 33+, при подключённом туннеле, после
// проверки и пока пользователь не добавил тайл и не отказался.
fun shouldOfferQuickTile(
    sdk: Int,
    phase: TunnelPhase,
    verified: Boolean,
    handled: Boolean,
    added: Boolean,
): Boolean =
    sdk >= 33 && phase == TunnelPhase.CONNECTED && verified && !handled && !added
