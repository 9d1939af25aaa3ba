/*
 * Writes one frame into an accumulating canvas with one full-screen draw. Each pixel starts from
 * the previous accumulation value. Where the pixel's signed distance from the scan line falls in a
 * front's swept band, the live camera frame is sampled at a shifted position and blended in. The
 * constructor builds the program and caches every uniform handle. draw() binds the write target,
 * makes the program current, binds both textures and uploads all uniforms before quad.draw(), then
 * unbinds the framebuffer and calls accum.swap(). Up to two fronts are handled per call, with
 * optional ring-seam wrapping, half-ring clamping, shaped displacement, feathered sampling and a
 * rotation wedge fill.
 */
package dev.timefield.app.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import dev.timefield.app.engine.AccumUniforms

/**
 * ONE draw call sweeps every newly-exposed band of the canvas (1 front, or 2
 * converging/diverging), then swaps the accumulation ping-pong target.
 */
class AccumulatePass(private val quad: QuadGeometry) {

    /**
     * Built once per instance from the companion's two sources. The handle fields below query it
     * during construction, which works because Kotlin initialises properties top to bottom and
     * this one comes first.
     */
    private val program = GlslProgram(vertexSrc = PASSTHROUGH_VERT, fragmentSrc = FRAG)

    /**
     * Sampler uniforms take texture-unit indices, not texture ids: draw() sets this to 0 and
     * uPrevAccum to 1, matching the units it activates.
     */
    private val uCameraTex     = program.uniformLocation("uCameraTex")
    private val uPrevAccum     = program.uniformLocation("uPrevAccum")
    private val uCamTexMatrix  = program.uniformLocation("uCamTexMatrix")
    /**
     * Origin and normal of the current line in canvas UV. The shader's d = dot(uv − origin,
     * normal) is the coordinate that every band, clamp and wedge test compares against.
     */
    private val uOrigin        = program.uniformLocation("uOrigin")
    private val uNormal        = program.uniformLocation("uNormal")
    /**
     * The shader's front loops break once the index reaches this count. With 1, only slot 0 of
     * each two-element array is read; slot 1 is still uploaded but ignored.
     */
    private val uFrontCount    = program.uniformLocation("uFrontCount")
    /**
     * Asking for the [0] element yields the location of the start of the float[2] array, and
     * upload2 passes a count of 2 so both fronts' values land in one call. The same holds for the
     * other [0] handles.
     */
    private val uPrevS         = program.uniformLocation("uPrevS[0]")
    private val uCurrS         = program.uniformLocation("uCurrS[0]")
    /**
     * Per-front centre of the sampled camera strip along the normal; a band pixel reads from this
     * centre offset by (t − 0.5)·slitWidth.
     */
    private val uSourceS       = program.uniformLocation("uSourceS[0]")
    /**
     * Scales only where the camera is sampled within a band, in the same normalized units as d;
     * which canvas pixels get written depends on prevS and currS alone.
     */
    private val uSlitWidth     = program.uniformLocation("uSlitWidth")
    private val uSlitSoftness  = program.uniformLocation("uSlitSoftness")
    private val uCompositeMode = program.uniformLocation("uCompositeMode")
    private val uOpacity       = program.uniformLocation("uOpacity")
    /**
     * Gates the wedge loop that runs after the band loop. When it is 0, the old-line origin,
     * normal and wedgeOldS are still uploaded but the shader never reads them.
     */
    private val uWedgeActive   = program.uniformLocation("uWedgeActive")
    private val uOldOrigin     = program.uniformLocation("uOldOrigin")
    private val uOldNormal     = program.uniformLocation("uOldNormal")
    private val uWedgeOldS     = program.uniformLocation("uWedgeOldS[0]")
    /**
     * Unlike the other flags, this one comes from draw()'s ringWrap parameter, not from
     * AccumUniforms.
     */
    private val uRingWrap      = program.uniformLocation("uRingWrap")
    /**
     * An int[2] array, so it goes through upload2i and glUniform1iv; the shader reads only the
     * sign, with 0 meaning no half-ring clamp.
     */
    private val uFrontSide     = program.uniformLocation("uFrontSide[0]")
    // Shaped slit: along-line tangent + the two (prev/curr) wave
    // param sets, mirroring engine/SlitShape.kt Wave. Handles bound once here.
    private val uTangent         = program.uniformLocation("uTangent")
    /**
     * Waveform codes select the shape in disp(), and any negative code returns 0 before depth,
     * envelope, breathe or bias are applied. Worked triangle values: x = 0 gives fract(−0.25) =
     * 0.75, |0.75 − 0.5| = 0.25 and 4·0.25 − 1 = 0; x = 0.25 gives 4·0.5 − 1 = 1. So the triangle
     * crosses zero and peaks where the sine does.
     */
    private val uPrevWaveform    = program.uniformLocation("uPrevWaveform")
    private val uPrevDepth       = program.uniformLocation("uPrevDepth")
    private val uPrevFreq        = program.uniformLocation("uPrevFreq")
    private val uPrevPhase       = program.uniformLocation("uPrevPhase")
    private val uCurrWaveform    = program.uniformLocation("uCurrWaveform")
    private val uCurrDepth       = program.uniformLocation("uCurrDepth")
    private val uCurrFreq        = program.uniformLocation("uCurrFreq")
    private val uCurrPhase       = program.uniformLocation("uCurrPhase")
    // Shaped-slit enhancements: the three extra glyph-shaping
    // primitives (Wave.envFalloff / mirrored / breathePhase) + the engine-baked
    // CENTER-carrier tcol clip (Wave.center / Wave.halfSpan). Each param set
    // (prev/curr) gets its own handle, riding the SAME carry as the basic wave
    // params. Defaults are the OFF sentinels → disp() is bit-identical to the plain wave.
    private val uPrevEnvFalloff  = program.uniformLocation("uPrevEnvFalloff")
    private val uPrevMirrored    = program.uniformLocation("uPrevMirrored")
    private val uPrevBreathePhase = program.uniformLocation("uPrevBreathePhase")
    private val uPrevCenter      = program.uniformLocation("uPrevCenter")
    private val uPrevHalfSpan    = program.uniformLocation("uPrevHalfSpan")
    private val uCurrEnvFalloff  = program.uniformLocation("uCurrEnvFalloff")
    private val uCurrMirrored    = program.uniformLocation("uCurrMirrored")
    private val uCurrBreathePhase = program.uniformLocation("uCurrBreathePhase")
    private val uCurrCenter      = program.uniformLocation("uCurrCenter")
    private val uCurrHalfSpan    = program.uniformLocation("uCurrHalfSpan")
    // Jiggle: the spatially-CONSTANT additive normal bias (= the
    // Wave's uniformBias), one prev/curr pair riding the same carry as the other
    // shape params. 0 = off → disp() bit-identical to the unbiased wave.
    private val uPrevBias        = program.uniformLocation("uPrevBias")
    private val uCurrBias        = program.uniformLocation("uCurrBias")

    // Preallocated tiny arrays for per-uniform-array upload (no per-frame alloc
    // in steady state; these only re-upload cheap values).
    private val scratch  = FloatArray(2)
    /**
     * Two-slot buffers shared by upload2 and upload2i. Reusing them between uniforms works because
     * each glUniform call copies the values into program state at call time, so overwriting them
     * afterwards changes nothing already set.
     */
    private val scratchI = IntArray(2)

    /**
     * Sends the first two list entries as one float[2] uniform. A list shorter than two makes the
     * list access throw IndexOutOfBoundsException before any GL call, and entries past index 1 are
     * ignored. Example: [0.25, 0.75] sets element 0 to 0.25 and element 1 to 0.75.
     */
    private fun upload2(location: Int, values: List<Float>) {
        scratch[0] = values[0]; scratch[1] = values[1]
        GLES30.glUniform1fv(location, 2, scratch, 0)
    }

    /**
     * Int counterpart of upload2 with the same two-entry rule, used for the per-front side codes.
     */
    private fun upload2i(location: Int, values: List<Int>) {
        scratchI[0] = values[0]; scratchI[1] = values[1]
        GLES30.glUniform1iv(location, 2, scratchI, 0)
    }

    /**
     * Records the whole accumulation step for one frame, and the order matters. The program must
     * be current before the uniform calls, which target whichever program is current, and both
     * textures and all uniforms must be set before quad.draw(). camTexMatrix needs 16 floats from
     * index 0, read column-major; the shader applies it to each source UV to get the camera
     * texture coordinate.
     */
    fun draw(
        uniforms: AccumUniforms,
        camTexId: Int,
        camTexMatrix: FloatArray,
        accum: AccumulationTarget,
        ringWrap: Boolean,
    ) {
        // Chosen before drawing because quad.draw() renders into whatever framebuffer is bound at
        // that moment.
        accum.bindForWrite()
        // Must precede every glUniform call below, since each applies to the program current at
        // the time of the call.
        program.use()

        // The camera frame is an external OES texture, so it is bound to GL_TEXTURE_EXTERNAL_OES
        // on unit 0 to match the shader's samplerExternalOES.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTexId)
        GLES30.glUniform1i(uCameraTex, 0)

        // The shader reads this texture at the pixel's own UV and starts from that value, so every
        // pixel outside all bands and the wedge is copied forward unchanged.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, accum.readTex)
        GLES30.glUniform1i(uPrevAccum, 1)

        GLES30.glUniformMatrix4fv(uCamTexMatrix, 1, false, camTexMatrix, 0)
        GLES30.glUniform2f(uOrigin, uniforms.origin.x, uniforms.origin.y)
        GLES30.glUniform2f(uNormal, uniforms.normal.x, uniforms.normal.y)
        GLES30.glUniform1i(uFrontCount, uniforms.frontCount)
        // Band endpoints per front. The shader writes d in [min, max) of prevS and currS, each
        // shifted by disp. So prevS 0.20 and currS 0.25 write the pixels with 0.20 ≤ d < 0.25, and
        // a pixel at d = 0.22 gets t = (0.22 − 0.20)/0.05 = 0.4.
        upload2(uPrevS, uniforms.prevS)
        upload2(uCurrS, uniforms.currS)
        // Continuing that example, srcS = sourceS + (0.4 − 0.5)·slitWidth = sourceS −
        // 0.1·slitWidth, and the sample point is the pixel moved along the normal by srcS − d. The
        // band's span of d is thus stretched over one slit width of the camera frame, and a
        // zero-width band is guarded by max(hi − lo, 1e-6).
        upload2(uSourceS, uniforms.sourceS)
        GLES30.glUniform1f(uSlitWidth, uniforms.slitWidth)
        // Above 1e-4 the shader averages 9 Hann-weighted taps along the normal instead of one
        // sample. At softness 0.5 the half-span h is 0.5·0.04 = 0.02 and taps sit every 0.005 from
        // −0.02 to +0.02. Both end taps get weight 0.5(1 + cos π) = 0, so seven taps contribute,
        // and dividing by the summed weight makes the weights total one.
        GLES30.glUniform1f(uSlitSoftness, uniforms.slitSoftness)
        // Picks the blend in composite(). A pixel whose stored alpha is below 0.5 has never been
        // written and is replaced whatever the mode. Otherwise, difference with dst 0.6 and src
        // 0.2 gives 0.4 per channel, and an unrecognised code falls through to replace. Alpha is
        // always written as 1.0.
        GLES30.glUniform1i(uCompositeMode, uniforms.compositeMode)
        // In alpha mode, dst 0.2, src 0.8 and opacity 0.25 blend to 0.2 + 0.25·0.6 = 0.35.
        GLES30.glUniform1f(uOpacity, uniforms.opacity)
        // The shader takes an int uniform, so the Boolean becomes 1 or 0.
        GLES30.glUniform1i(uWedgeActive, if (uniforms.wedgeActive) 1 else 0)
        // The old line's origin and normal give dOld, the pixel's distance to the pre-rotation
        // line. A pixel in the new wedge band is skipped when dOld falls in the closed range
        // between 0 and wedgeOldS.
        GLES30.glUniform2f(uOldOrigin, uniforms.oldOrigin.x, uniforms.oldOrigin.y)
        GLES30.glUniform2f(uOldNormal, uniforms.oldNormal.x, uniforms.oldNormal.y)
        // Example: prevS 0.3 and wedgeOldS 0.1 fill the pixels with 0 ≤ d < 0.3 except those with
        // 0 ≤ dOld ≤ 0.1. A negative prevS of −0.3 uses [−0.3, 0) through the same min/max with 0.
        // Wedge pixels sample the strip centre uSourceS directly with one tap and overwrite any
        // band result from the earlier loop.
        upload2(uWedgeOldS, uniforms.wedgeOldS)
        // With the flag set, a +side or whole-ring front with displaced sp 0.9 and sc 0.1 counts
        // as a seam: it writes d ≥ 0.9 or d < 0.1 and samples at t = 0.5. With the flag clear, the
        // same values give the ordinary band 0.1 ≤ d < 0.9, with t taken from the pixel's
        // position.
        GLES30.glUniform1i(uRingWrap, if (ringWrap) 1 else 0)
        // A −1 front flips the seam test to sp < sc: sp −0.9 and sc −0.1 give d < −0.9 or d ≥
        // −0.1, which the clamp then limits to d < −0.9 or −0.1 ≤ d < 0. A +1 front keeps only d ≥
        // 0, and 0 applies no clamp.
        upload2i(uFrontSide, uniforms.frontSide)
        // Shaped slit: along-line tangent + the per-front (prev/curr) wave param sets.
        // AccumUniforms already gated these to WAVEFORM_NONE on a continuous
        // snapshot, so on the ring-seam path the dispatched disp() is the
        // "no-waveform" branch (returns 0.0) and the seam OR-form is untouched.
        GLES30.glUniform2f(uTangent, uniforms.tangent.x, uniforms.tangent.y)
        // The prev set shifts the band's start and the curr set its end, both evaluated at the
        // same tcol. When the two sets match, the band keeps the same width at every column while
        // both edges undulate.
        GLES30.glUniform1i(uPrevWaveform, uniforms.prevWaveform)
        GLES30.glUniform1f(uPrevDepth, uniforms.prevDepth)
        // The wave argument is freq·coord − phase, so raising phase slides the pattern toward
        // larger tcol. With freq 4 and phase 0.25, the sine crest sits where 4·tcol − 0.25 = 0.25,
        // at tcol = 0.125.
        GLES30.glUniform1f(uPrevFreq, uniforms.prevSpatialFreq)
        GLES30.glUniform1f(uPrevPhase, uniforms.prevPhase)
        // Saw values: x = 0.25 gives 2·0.25 − 1 = −0.5, and the ramp climbs toward +1, then drops
        // back to −1 at each whole x.
        GLES30.glUniform1i(uCurrWaveform, uniforms.currWaveform)
        GLES30.glUniform1f(uCurrDepth, uniforms.currDepth)
        GLES30.glUniform1f(uCurrFreq, uniforms.currSpatialFreq)
        GLES30.glUniform1f(uCurrPhase, uniforms.currPhase)
        // Shaped-slit enhancements. AccumUniforms already gated
        // these to OFF on a continuous snapshot, so on the ring-seam path the
        // dispatched disp() returns exactly 0.0 and the seam machinery is
        // untouched (same gate as the wave params above).
        GLES30.glUniform1f(uPrevEnvFalloff, uniforms.prevEnvFalloff)
        // Sent as an int because the shader tests it with != 0. When set, the wave argument uses
        // |tcol − center|, so tcol values at center − 0.1 and center + 0.1 get the same
        // displacement.
        GLES30.glUniform1i(uPrevMirrored, uniforms.prevMirrored)
        // Breathe scales the wave term by 0.5(1 + cos 2π·phase): phase 0 gives 1, 0.25 gives 0.5
        // and 0.5 gives 0, leaving only the bias.
        GLES30.glUniform1f(uPrevBreathePhase, uniforms.prevBreathePhase)
        // Center and halfSpan shape the envelope through u = clamp((tcol − center)/halfSpan, −1,
        // 1). With envFalloff 1, the depth is full at center and 0 from center ± halfSpan outward.
        // With 0.5 it falls to half there, since env = 1 − falloff·(1 − Hann) and Hann is 0 at u =
        // ±1.
        GLES30.glUniform1f(uPrevCenter, uniforms.prevCenter)
        GLES30.glUniform1f(uPrevHalfSpan, uniforms.prevHalfSpan)
        GLES30.glUniform1f(uCurrEnvFalloff, uniforms.currEnvFalloff)
        GLES30.glUniform1i(uCurrMirrored, uniforms.currMirrored)
        GLES30.glUniform1f(uCurrBreathePhase, uniforms.currBreathePhase)
        GLES30.glUniform1f(uCurrCenter, uniforms.currCenter)
        GLES30.glUniform1f(uCurrHalfSpan, uniforms.currHalfSpan)
        // Jiggle: the uniform normal bias, term-for-term with
        // SlitShape.Wave.displacementAt's `+ uniformBias`. AccumUniforms sources
        // it from Wave.uniformBias and gates it 0 on a continuous snapshot; the
        // jiggle-only path rides a depth-0 carrier Wave, so the bias arrives via
        // the Wave path (never None → disp never short-circuits before adding it).
        GLES30.glUniform1f(uPrevBias, uniforms.prevBias)
        // Bias is added after depth·env·wave·breathe, so a depth-0 wave with bias 0.02 shifts that
        // band edge by 0.02 along the normal at every column. With a negative waveform code, the
        // bias is not applied.
        GLES30.glUniform1f(uCurrBias, uniforms.currBias)

        // Runs the fragment shader over the quad; the vertex stage maps aPos (−1, −1) to vCanvasUv
        // (0, 0) and (1, 1) to (1, 1). Every uniform and texture set above is read during this
        // call.
        quad.draw()

        // Restores the default framebuffer once the draw is issued, so later drawing in the frame
        // does not land in the accumulation target.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        // Comes last, after the draw has used the read texture and write target that were current
        // at the time.
        accum.swap()
    }

    /**
     * Deletes only the shader program; the quad passed to the constructor is not released here.
     */
    fun release() { program.release() }

    /**
     * Holds the GLSL ES 3.00 sources shared by every instance. In the fragment shader the wedge
     * loop runs after the band loop and writes a plain replace, so where both touch a pixel the
     * wedge result wins. The band loop itself composites twice onto one pixel only if the two
     * fronts' bands overlap.
     */
    companion object {
        // Full-screen quad in NDC. vCanvasUv maps the [-1,1] quad to the canvas's
        // [0,1] UV space.
        private val PASSTHROUGH_VERT = """
            #version 300 es
            layout(location = 0) in vec2 aPos;
            out vec2 vCanvasUv;
            void main() {
                vCanvasUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """.trimIndent()

        // Accumulation shader: swept-band write with compositing, plus the rotation wedge fill.
        private val FRAG = """
            #version 300 es
            #extension GL_OES_EGL_image_external_essl3 : require
            precision highp float;

            uniform samplerExternalOES uCameraTex;
            uniform sampler2D uPrevAccum;
            uniform mat4  uCamTexMatrix;
            uniform vec2  uOrigin;
            uniform vec2  uNormal;
            uniform int   uFrontCount;
            uniform float uPrevS[2];
            uniform float uCurrS[2];
            uniform float uSourceS[2];
            uniform float uSlitWidth;

            // Slit softness: feathers the SOURCE band's edges along uNormal
            // (the slit's width/edge direction) so each deposited slice tapers softly instead
            // of a razor cutoff. SOURCE-ONLY: inBand, d, lo/hi, the
            // swept-region math, the ring-seam/half-ring branches and the wedge are ALL
            // untouched — this changes only HOW the camera texel(s) for an already-in-band
            // pixel are gathered. [0,1]; 0 (below SLIT_SOFT_EPS) takes the exact single-sample
            // path, so softness 0 is byte-for-byte the pre-softness shader.
            uniform float uSlitSoftness;

            // Continuous-scroll ring wrap.
            // uPrevS/uCurrS arrive pre-wrapped onto the canvas ring for a continuous (∞)
            // snapshot (AccumUniforms.toAccumUniforms, independently per endpoint - see
            // its doc). uRingWrap is a SINGLE global flag, not per-front, because the two
            // possible continuous fronts differ only by their d-SIGN, which uFrontSide
            // (below) carries: a lone CLASSIC+∞ front owns the whole ring; an OUTWARD/
            // INWARD+∞ pair splits it into two half-rings. When set,
            // uPrevS[i] vs uCurrS[i] ordering (direction-aware via uFrontSide) means this
            // front's swept band crosses the ring seam - read via the `d >= lo || d < hi`
            // OR form below instead of min/max. This flag is NOT optional polish: a
            // reversed-direction front (PING_PONG/REVERSE return leg, CLASSIC/OUTWARD/
            // INWARD) legitimately has prevS > currS every frame of its return leg, with
            // NO wraparound meaning at all - the same shader serves every mode, so
            // without this flag the two cases (real seam vs. reversed sweep) are
            // indistinguishable from prevS/currS alone, and always taking the OR
            // interpretation would silently invert those modes' bands.
            uniform int   uRingWrap;

            // Half-ring domain clamp (AccumUniforms.frontSide). Both
            // continuous fronts write in ONE pass sharing uRingWrap; each owns only its own
            // screen half. uFrontSide[i]: +1 = front owns d >= 0, −1 = owns d < 0, 0 = no
            // clamp (CLASSIC+∞ single front owns the whole ring; every bounded mode). The
            // clamp AND-s each front's band with its d-sign so the seam OR-form's second
            // term can't paint the opposite half (a full-half overwrite once per lap).
            // uFrontSide also carries the front's sweep DIRECTION: a −side front sweeps
            // DECREASING d, so its seam-straddle is wrapped prevS < currS — the MIRROR of
            // the +side/CLASSIC front's prevS > currS. glScissor can't substitute: the line
            // is angled, the scissor is axis-aligned.
            uniform int   uFrontSide[2];

            // Compositing
            uniform int   uCompositeMode;   // == CompositeMode.glCode
            uniform float uOpacity;         // [0,1]; only MODE_ALPHA reads it

            // Rotation wedge-fill. Inactive => uWedgeActive == 0.
            uniform int   uWedgeActive;
            uniform vec2  uOldOrigin;
            uniform vec2  uOldNormal;
            uniform float uWedgeOldS[2];    // pre-rotation lastWrittenS per front, along uOldNormal

            // Shaped slit. uTangent = the line's unit tangent; the shader forms
            // the along-line column coordinate tcol = dot(vCanvasUv - uOrigin, uTangent) that
            // disp() is a function of. The shape rides as two flat param sets (prev + curr)
            // so D_prev is evaluated at the OLD shape and D_curr at the NEW shape — a
            // mid-scan param change keeps the prev band on old params. Each
            // set: waveform int code (WAVEFORM_NONE −1 / WAVEFORM_SINE 0 / WAVEFORM_TRIANGLE
            // 1 / WAVEFORM_SAW 2), depth (amplitude along uNormal), freq (cycles along the tangent), phase
            // (cycles, already advanced by the engine). None (< 0) → disp exactly 0.0 →
            // bit-identical to an unshaped slit. AccumUniforms gates these to
            // None whenever the snapshot is continuous (uRingWrap != 0), so disp == 0 across
            // the entire ring-seam path (the seam machinery below is untouched).
            uniform vec2  uTangent;
            uniform int   uPrevWaveform;
            uniform float uPrevDepth;
            uniform float uPrevFreq;
            uniform float uPrevPhase;
            uniform int   uCurrWaveform;
            uniform float uCurrDepth;
            uniform float uCurrFreq;
            uniform float uCurrPhase;

            // Shaped-slit enhancements. Three composable, default-off looks +
            // the engine-baked carrier-clip geometry, one prev/curr pair each (riding the
            // same carry as the wave params above, so a mid-scan change keeps the prev band on
            // the old look). uPrev/uCurrEnvFalloff = center Hann envelope weight [0,1]
            // (0 = off, constant depth). uPrev/uCurrMirrored = int 0/1 fold `tcol→|tcol−center|`
            // (see disp()). uPrev/uCurrBreathePhase = engine-advanced PULSE cycles (0 → breathe≡1).
            // uPrev/uCurrCenter, uPrev/uCurrHalfSpan = the ALREADY origin-relative tcol
            // carrier-clip midpoint / half-span (the shader must NOT re-clip). All at
            // their OFF sentinels → disp() is bit-identical to the plain wave. AccumUniforms gates them
            // to OFF on a continuous snapshot (uRingWrap != 0) alongside WAVEFORM_NONE.
            uniform float uPrevEnvFalloff;
            uniform int   uPrevMirrored;
            uniform float uPrevBreathePhase;
            uniform float uPrevCenter;
            uniform float uPrevHalfSpan;
            uniform float uCurrEnvFalloff;
            uniform int   uCurrMirrored;
            uniform float uCurrBreathePhase;
            uniform float uCurrCenter;
            uniform float uCurrHalfSpan;

            // Jiggle. Per-front spatially-CONSTANT (tcol-independent) additive
            // normal offset — the jiggle-family member of the displacement channel. disp()
            // adds it to the Wave return (`... + bias`), TERM-FOR-TERM with engine/SlitShape.kt
            // Wave.displacementAt()'s `+ uniformBias`. None (waveform < 0)
            // short-circuits BEFORE the bias, so jiggle NEVER rides None — the engine bakes a
            // depth-0 carrier Wave for jiggle-only, so the bias arrives through the Wave path
            // (AccumUniforms sources it from Wave.uniformBias via ShapeParams). 0 = off
            // (bit-identical to the unbiased wave). Gated to 0 on a continuous snapshot alongside the
            // other shape params (uRingWrap != 0 -> WAVEFORM_NONE, so disp short-circuits).
            uniform float uPrevBias;
            uniform float uCurrBias;

            const int MODE_REPLACE    = 0;
            const int MODE_ALPHA      = 1;
            const int MODE_LIGHTEN    = 2;
            const int MODE_DARKEN     = 3;
            const int MODE_DIFFERENCE = 4;

            // Slit softness feather kernel (see uSlitSoftness doc). SLIT_FEATHER_MAX is the
            // half-span at softness 1, as a fraction of the frame in the SAME normalized
            // source space as srcUv (tuned strong-but-tasteful; on-device smoke may retune).
            // SLIT_SOFT_TAPS symmetric taps, each Hann-weighted 0.5*(1+cos(pi*k/h)) → 1 at
            // center, 0 at |k|=h. SLIT_SOFT_EPS gates the multi-tap so softness ~0 early-outs
            // to the single-sample path (byte-identical default).
            const float SLIT_SOFT_EPS    = 1e-4;
            const float SLIT_FEATHER_MAX = 0.04;
            const int   SLIT_SOFT_TAPS   = 9;

            in vec2 vCanvasUv;
            out vec4 outColor;

            // Blend sampled source over the EXISTING accumulation value at this pixel.
            // dst is `result` entering the band — equal to prevAccum at vCanvasUv because
            // front bands are disjoint (outward: opposite d signs; inward: meet only at
            // s=0 with half-open bands). Alpha-0 sentinel: the canvas clears to a=0
            // and every write forces a=1.0, so dst.a < 0.5 identifies an UNWRITTEN pixel
            // -> the FIRST write to any pixel is a replace in every mode (fixes
            // single-pass DARKEN = min(black, src) = black; blend math engages from the
            // second write on, where dst is real content). Multi-pass behavior is
            // byte-identical to blending without the sentinel: a re-passed pixel has dst.a == 1.0. Canvas stays
            // opaque wherever written: force a = 1.0 (difference on alpha would give
            // abs(1-1) = 0 -> transparent pixels that corrupt the still export).
            vec4 composite(vec4 dst, vec4 src) {
                vec3 o;
                if      (dst.a < 0.5)                       o = src.rgb;   // unwritten -> first-write replace
                else if (uCompositeMode == MODE_ALPHA)      o = mix(dst.rgb, src.rgb, uOpacity);
                else if (uCompositeMode == MODE_LIGHTEN)    o = max(dst.rgb, src.rgb);
                else if (uCompositeMode == MODE_DARKEN)     o = min(dst.rgb, src.rgb);
                else if (uCompositeMode == MODE_DIFFERENCE) o = abs(src.rgb - dst.rgb);
                else                                        o = src.rgb;   // MODE_REPLACE
                return vec4(o, 1.0);
            }

            // Shaped slit and its enhancements. Per-column normal
            // displacement D(t) added to a front's swept-band endpoints so the temporal seam
            // undulates along the line's tangent. MIRRORS engine/SlitShape.kt
            // Wave.displacementAt() and engine/Waveform.kt eval() TERM-FOR-TERM (change one,
            // change all three: Kotlin, this GLSL, and — free via displacementAt — the
            // overlay). The pinned order:
            //   1. None short-circuit FIRST: waveform < 0 returns EXACTLY 0.0 (before env /
            //      breathe) so unshaped/gated scans are bit-identical to a straight slit
            //      — sp = uPrevS[i] + 0.0 is exact.
            //   2. Envelope from RAW tcol: u = clamp((tcol−center)/halfSpan, −1, 1),
            //      Hann = 0.5(1+cos(π·u)); env = 1 − envFalloff·(1 − Hann). envFalloff 0 → env≡1.
            //   3. Wave arg from FOLDED coord: mirrored ? freq·|tcol−center| − phase
            //      : freq·tcol − phase (MINUS phase). The |·| fold is even about
            //      center — a static symmetric shape (waveSpeed 0) / outward-inward travel.
            //   4. Unipolar breathe (spatially constant): 0.5(1+cos(2π·breathePhase)).
            //      breathePhase 0 → breathe≡1. Applied AFTER the None short-circuit.
            //   D = depth · env · eval(arg) · breathe + bias.    (+ uniform jiggle bias)
            //   SINE     = sin(2π·x)
            //   TRIANGLE = 4·abs(fract(x − 0.25) − 0.5) − 1     (note the −0.25)
            //   SAW      = 2·fract(x) − 1                        (rising ramp)
            // center/halfSpan arrive ALREADY origin-relative tcol from the s=0 carrier clip
            // — the shader must NOT re-clip. bias (jiggle) is a spatially-constant
            // normal offset added AFTER the None short-circuit (jiggle-only rides a depth-0
            // Wave, never None) — term-for-term with SlitShape.Wave.displacementAt's + uniformBias.
            const int WAVEFORM_SINE     = 0;
            const int WAVEFORM_TRIANGLE = 1;
            const int WAVEFORM_SAW      = 2;
            float disp(int waveform, float depth, float freq, float phase,
                       float envFalloff, int mirrored, float breathePhase,
                       float center, float halfSpan, float bias, float tcol) {
                if (waveform < 0) return 0.0;                     // None: exact straight slit (before env/breathe/bias)
                // Envelope from RAW tcol (step 2 above).
                float u = clamp((tcol - center) / halfSpan, -1.0, 1.0);
                float hann = 0.5 * (1.0 + cos(3.1415926535897932 * u));
                float env = 1.0 - envFalloff * (1.0 - hann);
                // Wave arg from FOLDED coord (step 3 above).
                float coord = (mirrored != 0) ? abs(tcol - center) : tcol;
                float x = freq * coord - phase;                  // MINUS phase
                float e;
                if (waveform == WAVEFORM_TRIANGLE) {
                    e = 4.0 * abs(fract(x - 0.25) - 0.5) - 1.0;  // note the -0.25
                } else if (waveform == WAVEFORM_SAW) {
                    e = 2.0 * fract(x) - 1.0;                     // rising ramp
                } else {
                    e = sin(6.2831853071795864 * x);             // sin(2π·x)
                }
                // Unipolar breathe (step 4 above).
                float breathe = 0.5 * (1.0 + cos(6.2831853071795864 * breathePhase));
                return depth * env * e * breathe + bias;         // + uniform jiggle bias (term-for-term)
            }

            void main() {
                float d = dot(vCanvasUv - uOrigin, uNormal);
                // Along-line column coordinate (see uTangent doc). disp() is a function
                // of this; computed once and fed to both prev/curr endpoints below.
                float tcol = dot(vCanvasUv - uOrigin, uTangent);
                vec4 result = texture(uPrevAccum, vCanvasUv);

                // Normal swept-region write: band [prevS, currS) against the current line.
                // SCROLL seam (uRingWrap): the band can straddle the ring seam, where
                // wrapped uPrevS[i] > uCurrS[i] by construction (see uRingWrap doc) - read as the
                // split interval [uPrevS[i], ring-end) UNION [ring-start, uCurrS[i]) via
                // the OR form. Non-SCROLL keeps the exact prior min/max AND form
                // unconditionally, so reversed-direction sweeps (uRingWrap == 0) are
                // bit-for-bit unaffected by this change.
                for (int i = 0; i < 2; ++i) {
                    if (i >= uFrontCount) break;
                    // Direction-aware seam detection. A +side/CLASSIC front
                    // sweeps INCREASING d: a wrapped prevS > currS marks a seam-straddle
                    // (split interval [prevS, ring-end) U [ring-start, currS)). A −side
                    // continuous front (uFrontSide < 0) sweeps DECREASING d, mirroring the
                    // test to prevS < currS and the split interval to
                    // [ring-start, prevS) U [currS, ring-end). Non-continuous reversed
                    // sweeps (uRingWrap == 0) take neither seam branch and stay min/max.
                    // Shaped slit: displace each endpoint by D(t) per column, then feed the
                    // DISPLACED sp/sc through the UNCHANGED direction-aware seam machinery.
                    // disp == 0 for None (bounded-unshaped: sp==uPrevS[i], sc==uCurrS[i], so
                    // this is bit-identical to an unshaped slit) AND whenever uRingWrap != 0 (shaped is
                    // gated to None on continuous snapshots upstream), so the seam OR-form and
                    // the half-ring domain clamp below are provably untouched in every
                    // continuous mode. The band is [lo, hi) per column — the swept-band rule restated per t.
                    float sp = uPrevS[i] + disp(uPrevWaveform, uPrevDepth, uPrevFreq, uPrevPhase,
                                                uPrevEnvFalloff, uPrevMirrored, uPrevBreathePhase,
                                                uPrevCenter, uPrevHalfSpan, uPrevBias, tcol);
                    float sc = uCurrS[i] + disp(uCurrWaveform, uCurrDepth, uCurrFreq, uCurrPhase,
                                                uCurrEnvFalloff, uCurrMirrored, uCurrBreathePhase,
                                                uCurrCenter, uCurrHalfSpan, uCurrBias, tcol);
                    bool negSide = uFrontSide[i] < 0;
                    bool seam = uRingWrap != 0 && (negSide ? sp < sc : sp > sc);
                    float lo = min(sp, sc);
                    float hi = max(sp, sc);
                    bool inBand;
                    if (!seam)          inBand = d >= lo && d < hi;
                    else if (negSide)   inBand = d < sp || d >= sc;
                    else                inBand = d >= sp || d < sc;
                    // Half-ring domain clamp: a continuous 2-front owns only its own d-sign.
                    if (uFrontSide[i] != 0) inBand = inBand && (uFrontSide[i] > 0 ? d >= 0.0 : d < 0.0);
                    if (inBand) {                                // half-open: no seam double-write
                        // Seam pixels: an exact swept-position t needs the ring period,
                        // which this pass doesn't otherwise need and isn't uploaded for
                        // (kept minimal - see uRingWrap doc). The seam band spans at most
                        // one frame's sweep (bounded by speed*dt), so using the band
                        // CENTER here is an imperceptible, once-per-ring-lap
                        // simplification of the sub-slit-width source offset only -
                        // inBand (which pixels get written at all) is exact either way.
                        float t = seam ? 0.5 : (d - lo) / max(hi - lo, 1e-6);
                        float srcS = uSourceS[i] + (t - 0.5) * uSlitWidth;
                        vec2 srcUv = vCanvasUv + (srcS - d) * uNormal;
                        vec4 src;
                        if (uSlitSoftness > SLIT_SOFT_EPS) {
                            // Raised-cosine (Hann) weighted multi-tap along uNormal (the slit's
                            // width/edge direction): the sampled strip's edges fade. SOURCE-only —
                            // srcS/d/inBand and all scan geometry above are unchanged; this only
                            // averages neighbouring source texels around srcUv, offset by k*uNormal.
                            float h = uSlitSoftness * SLIT_FEATHER_MAX;
                            vec4 acc = vec4(0.0);
                            float wsum = 0.0;
                            for (int st = 0; st < SLIT_SOFT_TAPS; ++st) {
                                float k = (float(st) / float(SLIT_SOFT_TAPS - 1) - 0.5) * 2.0 * h;  // -h..+h
                                float w = 0.5 * (1.0 + cos(3.1415926535897932 * (k / h)));           // 1@center, 0@|k|=h
                                vec2 tapUv = srcUv + k * uNormal;
                                vec2 tapCam = (uCamTexMatrix * vec4(tapUv, 0.0, 1.0)).xy;
                                acc += w * texture(uCameraTex, tapCam);
                                wsum += w;
                            }
                            src = acc / wsum;                    // normalized weighted average
                        } else {
                            // Softness ~0: EXACT current single-sample path (byte-identical default).
                            vec2 camUv = (uCamTexMatrix * vec4(srcUv, 0.0, 1.0)).xy;
                            src = texture(uCameraTex, camUv);
                        }
                        result = composite(result, src);        // dst == prevAccum here (bands disjoint)
                    }
                }

                // One-shot rotation wedge fill: region = the NEW band
                // [0, prevS[i]) MINUS the old written band [0, oldS[i]]. The new band is
                // half-open (excludes d == s') and the normal band above starts AT s'
                // inclusive -> they tile exactly, no double-write. The old band is CLOSED
                // (its boundary rows are already written) -> no-rewrite holds outside the
                // wedge even in WEDGE_FILL mode. Signed min/max-with-0 idiom: works for
                // both directions with no direction uniform. Always a REPLACE write with
                // a = 1.0 — the gap is unwritten black; darken(black, src) = black and
                // alpha would blend toward black, so compositing the fill is meaningless.
                if (uWedgeActive != 0) {
                    for (int i = 0; i < 2; ++i) {
                        if (i >= uFrontCount) break;
                        float wlo = min(0.0, uPrevS[i]);
                        float whi = max(0.0, uPrevS[i]);
                        if (d >= wlo && d < whi) {                       // in new band [0, s')
                            float dOld = dot(vCanvasUv - uOldOrigin, uOldNormal);
                            float olo = min(0.0, uWedgeOldS[i]);
                            float ohi = max(0.0, uWedgeOldS[i]);
                            bool inOld = (dOld >= olo && dOld <= ohi);   // already written: skip
                            if (!inOld) {
                                float srcS = uSourceS[i];                // band center (no sweep param)
                                vec2 srcUv = vCanvasUv + (srcS - d) * uNormal;
                                vec2 camUv = (uCamTexMatrix * vec4(srcUv, 0.0, 1.0)).xy;
                                result = vec4(texture(uCameraTex, camUv).rgb, 1.0);
                            }
                        }
                    }
                }

                outColor = result;
            }
        """.trimIndent()
    }
}
