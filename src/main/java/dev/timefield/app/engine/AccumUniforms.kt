package dev.timefield.app.engine

/**
 * The accumulation shader's uniform set: per-slot ripple positions, breathe and the global bias.
 */
data class AccumUniforms(
    val origin: Vec2,
    val normal: Vec2,
    val frontCount: Int,
    val prevS: List<Float>,
    val currS: List<Float>,
    val sourceS: List<Float>,
    val slitWidth: Float,
    val slitSoftness: Float = 0f,
    val compositeMode: Int,
    val opacity: Float,
    val wedgeActive: Boolean,
    val oldOrigin: Vec2,
    val oldNormal: Vec2,
    val wedgeOldS: List<Float>,
    val frontSide: List<Int>,
    val tangent: Vec2 = Vec2(0f, 1f),
    val prevWaveform: Int = WAVEFORM_NONE, // WAVEFORM_NONE / SINE=0 / TRIANGLE=1 / SAW=2
    val prevDepth: Float = 0f,
    val prevSpatialFreq: Float = 0f,
    val prevPhase: Float = 0f,
    val currWaveform: Int = WAVEFORM_NONE, // the same for the current param set
    val currDepth: Float = 0f,
    val currSpatialFreq: Float = 0f,
    val currPhase: Float = 0f,
    val prevEnvFalloff: Float = 0f,
    val prevMirrored: Int = 0, // 0/1 — repeat the shape mirrored onto the second half
    val prevBreathePhase: Float = 0f, // phase of the ripple depth's pulse
    val prevCenter: Float = 0.5f, // centre of the ripple/envelope along s
    val prevHalfSpan: Float = 0.5f, // half-width of the ripple along s
    val currEnvFalloff: Float = 0f,
    val currMirrored: Int = 0,
    val currBreathePhase: Float = 0f,
    val currCenter: Float = 0.5f,
    val currHalfSpan: Float = 0.5f,
    val prevBias: Float = 0f, // global offset of the field
    val currBias: Float = 0f,
) {
    /**
     * Codes for prevWaveform and currWaveform; they are plain Ints, so renumbering one changes the
     * meaning of every value already passed in those fields.
     */
    companion object {
        /**
         * Equals the default of both waveform fields, so an instance built without them carries no
         * waveform for either family.
         */
        const val WAVEFORM_NONE = -1
        const val WAVEFORM_SINE = 0
        const val WAVEFORM_TRIANGLE = 1
        const val WAVEFORM_SAW = 2
    }
}

/**
 * RANDOM gets -1, set apart from the 0..2 codes that SINE, TRIANGLE and SAW use in the shader.
 */
private fun Waveform.glCode(): Int = when (this) {
    Waveform.SINE -> AccumUniforms.WAVEFORM_SINE
    Waveform.TRIANGLE -> AccumUniforms.WAVEFORM_TRIANGLE
    Waveform.SAW -> AccumUniforms.WAVEFORM_SAW
    Waveform.RANDOM -> -1
}

// gateToNone: continuous shots always use the flat NONE params, as do unshaped slits.
private fun SlitShape.toShapeParams(gateToNone: Boolean): ShapeParams {
    if (gateToNone || this is SlitShape.None) return ShapeParams.NONE
    return when (this) {
        is SlitShape.Wave -> ShapeParams(
            waveform.glCode(), depth, spatialFreq, phase,
            envFalloff, if (mirrored) 1 else 0, breathePhase, center, halfSpan,
            uniformBias,
        )
        else -> ShapeParams.NONE
    }
}

/**
 * Expects at most two fronts: a third would throw IndexOutOfBoundsException on the fixed-length
 * lists below.
 */
fun RenderSnapshot.toAccumUniforms(): AccumUniforms {
    // Fixed length 2; index 1 is unused when there is a single front.
    val prev = MutableList(2) { 0f }; val curr = MutableList(2) { 0f }
    val src = MutableList(2) { 0f }; val wrap = MutableList(2) { 0 }
    // Continuous shots wrap each front's s onto the ring between the line's two boundaries. With two
    // fronts (half ring) each front keeps only the boundary on the side of its own direction and
    // records that side (+1 / -1); otherwise the side stays 0.
    val isHalfRing = continuous && fronts.size == 2
    val boundaryPos = if (continuous) ScanGeometry.boundaryS(line, 1f) else 0f
    val boundaryNeg = if (continuous) ScanGeometry.boundaryS(line, -1f) else 0f
    fronts.forEachIndexed { i, f ->
        if (continuous) {
            // A forward front (direction >= 0, including zero) wraps on boundaryPos..0, a backward
            // one on 0..boundaryNeg.
            val lo = if (isHalfRing && f.direction < 0f) 0f else boundaryPos
            val hi = if (isHalfRing && f.direction >= 0f) 0f else boundaryNeg
            prev[i] = ScanGeometry.wrapToRing(f.prevS, lo, hi)
            curr[i] = ScanGeometry.wrapToRing(f.currS, lo, hi)
            wrap[i] = if (isHalfRing) (if (f.direction >= 0f) 1 else -1) else 0
        } else { prev[i] = f.prevS; curr[i] = f.currS }
        // SPLIT shifts each front's source by half a slit width along the front's direction.
        src[i] = when (sourceMode) {
            SourceMode.MIRRORED -> sourceOffsetS
            SourceMode.SPLIT -> sourceOffsetS + f.direction * slitWidth * 0.5f
        }
    }
    val w = wedge
    // Only the first two wedge entries are kept; missing ones stay 0.
    val oldS = MutableList(2) { 0f }; w?.oldS?.forEachIndexed { i, v -> if (i < 2) oldS[i] = v }
    // Continuous shots pass true, so both shapes flatten to NONE whatever their kind.
    val p = prevShape.toShapeParams(continuous)
    val c = currShape.toShapeParams(continuous)
    // Without a wedge, wedgeActive is false and the wedge line falls back to the current line.
    return AccumUniforms(
        origin = line.origin, normal = line.normal, frontCount = fronts.size,
        prevS = prev, currS = curr, frontSide = wrap, sourceS = src,
        slitWidth = slitWidth, slitSoftness = slitSoftness,
        compositeMode = compositeMode.glCode, opacity = opacity,
        wedgeActive = w != null,
        oldOrigin = w?.oldLine?.origin ?: line.origin, oldNormal = w?.oldLine?.normal ?: line.normal,
        wedgeOldS = oldS,
        tangent = line.tangent,
        prevWaveform = p.waveform, prevDepth = p.depth, prevSpatialFreq = p.spatialFreq, prevPhase = p.phase,
        currWaveform = c.waveform, currDepth = c.depth, currSpatialFreq = c.spatialFreq, currPhase = c.phase,
        prevEnvFalloff = p.envFalloff, prevMirrored = p.mirrored, prevBreathePhase = p.breathePhase,
        prevCenter = p.center, prevHalfSpan = p.halfSpan,
        currEnvFalloff = c.envFalloff, currMirrored = c.mirrored, currBreathePhase = c.breathePhase,
        currCenter = c.center, currHalfSpan = c.halfSpan,
        prevBias = p.bias, currBias = c.bias,
    )
}
