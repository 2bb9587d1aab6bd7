/*
 * Shows a full-screen black splash with a centered wordmark image, a second glyph image placed
 * over it and spun without end, and a faded mark near the bottom edge. One infinite transition
 * drives a rotation angle that only the overlay glyph reads. Every size and offset in the wordmark
 * group derives from one base height, so the overlay stays aligned if that height changes.
 */
package com.velnerio.telexo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnerio.telexo.R
import com.velnerio.telexo.ui.theme.NebBlack

/**
 * Branded splash overlay.
 *
 * Draws the `telexo` wordmark, places the custom `o` artwork over it and runs
 * a continuous clockwise spin on that `o`.
 */
@Composable
fun SplashOverlay() {
    // The transition runs for as long as this composable stays in composition, so the spin never
    // stops on its own.
    val infinite = rememberInfiniteTransition(label = "splash-spin")
    // Linear easing with Restart hides the jump from 360 back to 0, since both angles look the
    // same; one full turn takes 900 ms.
    val rotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "splash-o",
    )

    // All proportions below are relative to the wordmark height.
    val baseSize = 54.dp
    // At 54 dp this gives about 164.9 dp, keeping the wordmark's width-to-height ratio.
    val wordWidth = baseSize * 3.0528f
    // This is the overlay's side as a fraction of the base height: 54 * 0.6629 ≈ 35.8 dp.
    val overlayFraction = 0.6629f

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NebBlack),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(wordWidth)
                .height(baseSize),
        ) {
            Image(
                painter = painterResource(R.drawable.splash_text),
                contentDescription = "Telexo",
                modifier = Modifier.fillMaxSize(),
            )

            // The offset subtracts half the overlay size so that its center lands at (2.7202,
            // 0.664) base heights: x ≈ 54 * 2.3888 ≈ 129.0 dp and y ≈ 54 * 0.3326 ≈ 18.0 dp.
            // Because rotate comes after size, the glyph spins about that center.
            Image(
                painter = painterResource(R.drawable.splash_o),
                contentDescription = null,
                modifier = Modifier
                    .offset(
                        x = baseSize * (2.7202f - overlayFraction / 2),
                        y = baseSize * (0.664f - overlayFraction / 2),
                    )
                    .size(baseSize * overlayFraction)
                    .rotate(rotation),
            )
        }

        // With a 16 dp height and matchHeightConstraintsFirst, the height sets the width: 16 *
        // 3.3152 ≈ 53 dp.
        Image(
            painter = painterResource(R.drawable.nebulo_mark),
            contentDescription = "Nebulo",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp)
                .height(16.dp)
                .aspectRatio(3.3152175f, matchHeightConstraintsFirst = true)
                .alpha(0.8f),
        )
    }
}
