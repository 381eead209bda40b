/*
 * Wraps content in the default Material 3 theme, with no colours, type or shapes changed.
 */
package com.example.fireslipbroadcaster.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FireSlipBroadcasterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
