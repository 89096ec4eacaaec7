/*
 * Publishes a finished secondary result into shared Compose state, storing the text before
 * clearing the busy flag.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
internal suspend fun updateSecondaryResult(
    r: String,
    secResult: MutableState<String>,
    secBusy: MutableState<Boolean>
) {
    secResult.value = r
    secBusy.value = false
}
