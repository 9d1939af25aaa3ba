package dev.timefield.app.ui.camera

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Decides the camera screen's compact layout from the height it is given. On a short screen a
 * fader centred on the edge would run into the top bar or the bottom controls, so there the
 * faders are pinned under the top bar with a track that fits the space left.
 */
object CompactControlLayout {
    /**
     * Below this height a centred fader (default track plus handle) would overlap the bottom
     * control strip (about 220 dp with its scrim).
     */
    private val COMPACT_BELOW = 700.dp

    /** Height taken above and below a pinned fader's track: the 64 dp top offset, the handle
     *  and the bottom control strip. */
    private const val RESERVED_DP = 64f + 56f + 220f

    /** Track limits in the compact layout. */
    private const val MIN_TRACK_DP = 80f
    private const val MAX_TRACK_DP = 200f

    fun isCompactHeight(maxHeight: Dp): Boolean = maxHeight < COMPACT_BELOW

    /** Track length in dp for the compact layout: what is left between the top offset and the
     *  bottom controls, kept within [MIN_TRACK_DP]..[MAX_TRACK_DP]. */
    fun compactTrackHeightDp(maxHeight: Dp): Float =
        (maxHeight.value - RESERVED_DP).coerceIn(MIN_TRACK_DP, MAX_TRACK_DP)
}
