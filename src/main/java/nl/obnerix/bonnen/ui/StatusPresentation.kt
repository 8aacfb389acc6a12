/*
 * Holds a text label, an icon and a colour tint for display.
 */
package nl.obnerix.bonnen.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StatusPresentation(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
)
