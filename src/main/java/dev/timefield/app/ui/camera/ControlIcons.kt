package dev.timefield.app.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.TimeMode

/*
 * Placeholder glyphs of the control strips until real artwork exists: each is a plain shape in the
 * state tint the caller passes, with a small dot in a colour of its own so the chips tell apart.
 */

/** Draws [shape] on a 24 dp canvas, then the icon's identifying [mark] dot in the lower right. */
@Composable
private fun PlaceholderGlyph(mark: Color, modifier: Modifier = Modifier, shape: DrawScope.() -> Unit) {
    Canvas(modifier.size(24.dp)) {
        shape()
        drawCircle(mark, radius = size.minDimension * 0.12f, center = Offset(size.width * 0.85f, size.height * 0.85f))
    }
}

/** Closed polygon through [points] given as fractions of the canvas. */
private fun DrawScope.polygon(color: Color, vararg points: Pair<Float, Float>) {
    val path = Path()
    points.forEachIndexed { i, (x, y) ->
        if (i == 0) path.moveTo(x * size.width, y * size.height) else path.lineTo(x * size.width, y * size.height)
    }
    path.close()
    drawPath(path, color)
}

/** Vertical bar centred on the fraction [x] of the width. */
private fun DrawScope.bar(color: Color, x: Float) {
    val w = size.width * 0.12f
    drawRect(color, topLeft = Offset(x * size.width - w / 2f, size.height * 0.15f), size = Size(w, size.height * 0.7f))
}

/** Time mode: square for stop, left arrow for reverse, diamond for ping-pong, ring for loop, bar for continuous. */
@Composable
fun TimeModeIcon(mode: TimeMode, tint: Color) = PlaceholderGlyph(Color(0xFF26A69A)) {
    when (mode) {
        TimeMode.STOP -> drawRect(tint, topLeft = Offset(size.width * 0.25f, size.height * 0.25f), size = size * 0.5f)
        TimeMode.REVERSE -> polygon(tint, 0.2f to 0.5f, 0.75f to 0.2f, 0.75f to 0.8f)
        TimeMode.PING_PONG -> polygon(tint, 0.5f to 0.15f, 0.85f to 0.5f, 0.5f to 0.85f, 0.15f to 0.5f)
        TimeMode.LOOP -> drawCircle(tint, radius = size.minDimension * 0.3f, style = Stroke(width = 2.dp.toPx()))
        TimeMode.CONTINUOUS -> drawRect(tint, topLeft = Offset(size.width * 0.1f, size.height * 0.42f), size = Size(size.width * 0.8f, size.height * 0.16f))
    }
}

/** Melt: a drop. */
@Composable
fun MeltGlyphIcon(tint: Color) = PlaceholderGlyph(Color(0xFFFF7043)) {
    polygon(tint, 0.5f to 0.1f, 0.75f to 0.55f, 0.5f to 0.85f, 0.25f to 0.55f)
}

/** Scan mode: one bar for classic, two apart for outward, two close for inward, three for dual-sided. */
@Composable
fun ModeGlyphIcon(mode: ScanMode, tint: Color) = PlaceholderGlyph(Color(0xFF42A5F5)) {
    when (mode) {
        ScanMode.CLASSIC -> bar(tint, 0.5f)
        ScanMode.OUTWARD -> { bar(tint, 0.2f); bar(tint, 0.8f) }
        ScanMode.INWARD -> { bar(tint, 0.38f); bar(tint, 0.62f) }
        ScanMode.DUAL_SIDED -> { bar(tint, 0.2f); bar(tint, 0.5f); bar(tint, 0.8f) }
    }
}

/** Auto-move (line LFO): a zigzag. */
@Composable
fun AutoMoveIcon(tint: Color) = PlaceholderGlyph(Color(0xFFAB47BC)) {
    val path = Path().apply {
        moveTo(size.width * 0.1f, size.height * 0.6f)
        lineTo(size.width * 0.35f, size.height * 0.3f)
        lineTo(size.width * 0.6f, size.height * 0.6f)
        lineTo(size.width * 0.85f, size.height * 0.3f)
    }
    drawPath(path, tint, style = Stroke(width = 2.dp.toPx()))
}

/** Save: a down arrow over a bar. */
@Composable
fun SaveDownloadIcon(tint: Color) = PlaceholderGlyph(Color(0xFF66BB6A)) {
    polygon(tint, 0.25f to 0.15f, 0.75f to 0.15f, 0.5f to 0.6f)
    drawRect(tint, topLeft = Offset(size.width * 0.2f, size.height * 0.72f), size = Size(size.width * 0.6f, size.height * 0.1f))
}

/** Live sonification: a speaker. */
@Composable
fun SpeakerWaveIcon(tint: Color) = PlaceholderGlyph(Color(0xFFFFCA28)) {
    drawRect(tint, topLeft = Offset(size.width * 0.15f, size.height * 0.38f), size = Size(size.width * 0.2f, size.height * 0.24f))
    polygon(tint, 0.3f to 0.4f, 0.6f to 0.15f, 0.6f to 0.85f, 0.3f to 0.6f)
}

/** Camera switch: a camera body outline with a lens. */
@Composable
fun CameraFlipIcon(tint: Color) = PlaceholderGlyph(Color(0xFFEC407A)) {
    drawRoundRect(
        tint, topLeft = Offset(size.width * 0.1f, size.height * 0.25f), size = Size(size.width * 0.8f, size.height * 0.5f),
        cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(width = 2.dp.toPx()),
    )
    drawCircle(tint, radius = size.minDimension * 0.12f)
}

/** Pause: two bars. */
@Composable
fun PauseIcon(modifier: Modifier, tint: Color) {
    Canvas(modifier) {
        bar(tint, 0.35f)
        bar(tint, 0.65f)
    }
}

/** Audio-only record: a red capsule, a square while recording. */
@Composable
fun AudioRecordIcon(active: Boolean) = PlaceholderGlyph(Color(0xFF29B6F6)) {
    if (active) {
        drawRect(Color(0xFFE53935), topLeft = Offset(size.width * 0.3f, size.height * 0.3f), size = size * 0.4f)
    } else {
        drawRoundRect(
            Color(0xFFE53935), topLeft = Offset(size.width * 0.35f, size.height * 0.15f), size = Size(size.width * 0.3f, size.height * 0.6f),
            cornerRadius = CornerRadius(size.width * 0.15f),
        )
    }
}

/** Video record: a red dot, a square while recording. */
@Composable
fun RecordDotIcon(active: Boolean) = PlaceholderGlyph(Color(0xFFFFFFFF)) {
    if (active) {
        drawRect(Color(0xFFE53935), topLeft = Offset(size.width * 0.3f, size.height * 0.3f), size = size * 0.4f)
    } else {
        drawCircle(Color(0xFFE53935), radius = size.minDimension * 0.3f)
    }
}
