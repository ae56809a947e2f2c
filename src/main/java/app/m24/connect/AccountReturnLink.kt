/*
 * Matches only a VIEW intent whose URI equals the refresh link exactly, so a null action or URI
 * never matches.
 */
package app.m24.connect

import android.content.Intent

object AccountReturnLink {
    const val URI = "m24connect://account/refresh"
    fun accepts(action: String?, uri: String?): Boolean =
        action == Intent.ACTION_VIEW && uri == URI
}
