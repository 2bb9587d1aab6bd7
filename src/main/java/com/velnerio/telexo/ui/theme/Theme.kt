/*
 * Builds a fixed dark Material 3 theme from a set of named colors and corner sizes, and wraps app
 * content in a full-screen surface that uses it.
 */
package com.velnerio.telexo.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dark palette used by NebuloTheme.
val NebBlack = Color(0xFF000000)
val NebGray1 = Color(0xFF1C1C1E)
val NebGray2 = Color(0xFF2C2C2E)
val NebBlue = Color(0xFF0A84FF)
val NebGreen = Color(0xFF30D158)
val NebRed = Color(0xFFFF453A)
val NebOrange = Color(0xFFFF9F0A)
val NebPurple = Color(0xFFBF5AF2)
val NebTeal = Color(0xFF64D2FF)
val NebPink = Color(0xFFFF375F)
val NebYellow = Color(0xFFFFD60A)
val NebTextSecondary = Color(0xFF98989F)
val NebTextTertiary = Color(0xFF636366)

/**
 * Roles left out keep the darkColorScheme defaults. Surface and background are both pure black, so
 * plain surfaces blend into the screen, while raised containers step up through NebGray1 and then
 * NebGray2.
 */
private val scheme = darkColorScheme(
    primary = NebBlue,
    onPrimary = Color.White,
    secondary = NebBlue,
    onBackground = Color.White,
    background = NebBlack,
    onSurface = Color.White,
    surface = NebBlack,
    surfaceVariant = NebGray1,
    onSurfaceVariant = NebTextSecondary,
    error = NebRed,
    outline = NebGray2,
    surfaceContainer = NebGray1,
    surfaceContainerHigh = NebGray2,
    surfaceContainerHighest = NebGray2,
)

@Composable
fun NebuloTheme(content: @Composable () -> Unit) {
    // Small, medium and large components get 10, 14 and 20 dp corners; extraSmall and extraLarge
    // keep the Material defaults.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp),
        ),
    ) {
        // Painting the background here means screens need no backdrop of their own, and Surface
        // picks onBackground (white) as the default content color.
        Surface(modifier = Modifier.fillMaxSize(), color = scheme.background) {
            content()
        }
    }
}
