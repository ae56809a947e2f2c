/*
 * Returns a function that hands its completion callback to activity.addQuickTile, taking the
 * string result.
 */
package app.m24.connect

internal fun addQuickTileAction(
    activity: MainActivity,
): ((String) -> Unit) -> Unit = { complete -> activity.addQuickTile(complete) }
