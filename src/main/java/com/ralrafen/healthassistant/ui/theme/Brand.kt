/*
 * Draws the app logo on a Compose Canvas of size logoSize. It fills a rounded square with a
 * diagonal gradient between the two logo colors, then strokes a white zigzag pulse line on top.
 * Sizes derive from side, so the shape scales with the size it is given.
 */
package com.ralrafen.healthassistant.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LogoGradientStart = Color(0xFF3B5BDB)
val LogoGradientEnd = Color(0xFF0C9F72)

@Composable
fun HealthAiLogo(
    logoSize: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier.size(logoSize)
    ) {
        // The smaller canvas dimension sets the gradient end, the corner radius and the icon
        // scale.
        val side = minOf(size.width, size.height)
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(LogoGradientStart, LogoGradientEnd),
                start = Offset.Zero,
                end = Offset(side, side)
            ),
            cornerRadius = CornerRadius(side * 10f / 34f, side * 10f / 34f)
        )

        // With a 100 px side, scale is about 2.45, so the 24-unit grid spans about 58.8 px.
        val scale = side * 0.5882353f / 24f
        // Equal margins center the grid, for example (100 − 58.8) / 2 ≈ 20.6 px.
        val originX = (side - (24f * scale)) / 2f
        val originY = (side - (24f * scale)) / 2f

        // Maps a point on the 24-unit icon grid into the centered canvas area.
        fun p(x: Float, y: Float) = Offset(
            originX + x * scale,
            originY + y * scale
        )

        // The line runs flat at y 12, rises to y 6, drops to y 18, returns to y 12 and runs flat
        // to x 21.
        val pulse = Path().apply {
            moveTo(p(3f, 12f).x, p(3f, 12f).y)
            lineTo(p(7f, 12f).x, p(7f, 12f).y)
            lineTo(p(9.5f, 6f).x, p(9.5f, 6f).y)
            lineTo(p(13.5f, 18f).x, p(13.5f, 18f).y)
            lineTo(p(16f, 12f).x, p(16f, 12f).y)
            lineTo(p(21f, 12f).x, p(21f, 12f).y)
        }

        // The width is 2.2 grid units, so the stroke scales with the logo.
        drawPath(
            path = pulse,
            color = Color.White,
            style = Stroke(
                width = 2.2f * scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}
