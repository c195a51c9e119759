/*
 * Sets up a Material 3 color scheme built from fixed colors, a theme wrapper that applies it to
 * its content, and a small label composable that uses the secondary text color by default.
 */
package io.priratia.whooptasker.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val WhoopGreen = Color(0xFF23D115)
val WhoopBg = Color(0xFF0C1013)
val WhoopSurface = Color(0xFF1B2025)
val WhoopTextSecondary = Color(0xFF98A0A7)
val WhoopDanger = Color(0xFFE05555)
val Amber = Color(0xFFFFB300)
val TextPrimary = Color.White

/**
 * Primary is white with the background color drawn on it; surfaceVariant reuses the surface color,
 * so only its content color, the secondary text color, sets it apart from surface.
 */
private val WhoopColors = darkColorScheme(
    primary = Color.White,
    onPrimary = WhoopBg,
    secondary = WhoopGreen,
    onSecondary = WhoopBg,
    background = WhoopBg,
    onBackground = Color.White,
    surface = WhoopSurface,
    onSurface = Color.White,
    surfaceVariant = WhoopSurface,
    onSurfaceVariant = WhoopTextSecondary,
    error = WhoopDanger,
    outline = Color(0xFF3A4046),
)

@Composable
fun WhoopTaskerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WhoopColors, content = content)
}

/** Small uppercase label with wide letter spacing. */
@Composable
fun WhoopLabel(text: String, color: Color = WhoopTextSecondary, modifier: Modifier = Modifier) {
    // The text is uppercased before drawing, so callers may pass mixed-case strings.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.5.sp,
    )
}
