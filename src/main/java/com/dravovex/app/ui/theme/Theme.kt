/*
 * Wraps every Compose screen in Material 3 with the stock dark color scheme, so components take
 * their colors from it.
 */
package com.dravovex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// The app is black and white; a dark scheme keeps LoginScreen's black label readable on its button.
@Composable
fun DravoVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
