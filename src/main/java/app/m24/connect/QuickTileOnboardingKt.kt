@file:JvmName("QuickTileOnboardingKt")

package app.m24.connect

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
