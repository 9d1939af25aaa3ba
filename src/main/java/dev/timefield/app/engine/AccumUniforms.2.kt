package dev.timefield.app.engine

/**
 * RANDOM gets -1, set apart from the 0..2 codes that SINE, TRIANGLE and SAW use in the shader.
 */
private fun Waveform.glCode(): Int = when (this) {
    Waveform.SINE -> 0
    Waveform.TRIANGLE -> 1
    Waveform.SAW -> 2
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
    // Without a wedge, wedgeValid is false and the wedge line falls back to the current line.
    return AccumUniforms(
        lineOrigin = line.origin, lineNormal = line.normal, frontCount = fronts.size,
        frontPrevS = prev, frontCurrS = curr, frontWrapSide = wrap, frontSourceOffsetS = src,
        slitWidth = slitWidth, slitSoftness = slitSoftness,
        compositeGl = compositeMode.glCode, opacity = opacity,
        wedgeValid = w != null,
        wedgeLineOrigin = w?.oldLine?.origin ?: line.origin, wedgeLineNormal = w?.oldLine?.normal ?: line.normal,
        wedgeOldS = oldS,
        wedgeTangent = line.tangent,
        prevWfKind = p.waveform, prevWfAmp = p.depth, prevWfFreq = p.spatialFreq, prevWfPhase = p.phase,
        currWfKind = c.waveform, currWfAmp = c.depth, currWfFreq = c.spatialFreq, currWfPhase = c.phase,
        prevEnvFalloff = p.envFalloff, prevEnvMirrored = p.mirrored, prevEnvBreathePhase = p.breathePhase,
        prevEnvCenter = p.center, prevEnvHalfSpan = p.halfSpan,
        currEnvFalloff = c.envFalloff, currEnvMirrored = c.mirrored, currEnvBreathePhase = c.breathePhase,
        currEnvCenter = c.center, currEnvHalfSpan = c.halfSpan,
        prevThreshold = p.bias, currThreshold = c.bias,
    )
}
