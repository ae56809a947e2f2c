/*
 * Turns access state into one status line, picking one of four texts by validity and by whether a
 * dated expiry exists.
 */
package app.m24.connect

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import m24.client.ConnectionHealth

/**
 * The subscription line. expiresAt is in seconds, 0 meaning no end; active is null where only the
 * stored expiry is known, which then decides.
 */
fun accessLabel(active: Boolean?, expiresAt: Long?): String {
    // An explicit active flag always wins; with neither a flag nor an expiry, access counts as not
    // valid.
    val valid = active ?: (expiresAt != null && ConnectionHealth.accessValid(expiresAt, System.currentTimeMillis() / 1000))
    val until = expiresAt?.takeIf { it > 0 }?.let {
        SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")).format(Date(it * 1000))
    }
    return when {
        valid && until != null -> "Доступ активен до $until"
        valid -> "Доступ активен"
        until != null -> "Доступ закончился $until"
        else -> "Доступ не активен"
    }
}
