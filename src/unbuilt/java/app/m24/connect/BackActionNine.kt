/*
 * Returns a callback that calls back on the shared screens state.
 */
package app.m24.connect

import androidx.compose.runtime.MutableState

internal fun backActionNine(
    screens: MutableState<ArrayList<String>>,
): () -> Unit = { back(screens) }
