package dev.timefield.app.ui.camera

import androidx.compose.ui.geometry.Offset
import dev.timefield.app.engine.Vec2

/** A pointer or draw position as a [Vec2], same pixel units. */
internal fun Offset.toVec2(): Vec2 = Vec2(x, y)

/** A screen-space [Vec2] as a Compose [Offset] for DrawScope calls. */
internal fun Vec2.toOffset(): Offset = Offset(x, y)
