/*
 * Holds the GLSL ES 3.00 sources for the GPU passes as Kotlin strings. One group is a blit vertex
 * stage with four fragment variants that copy, re-alpha or ring-unwrap a texture through vUv. The
 * other is a canvas vertex stage whose vCanvasUv feeds the slit-scan accumulation, frame-ring swap
 * and melt-slice fragment stages. Both vertex stages read a [-1,1] quad from attribute location 0,
 * so one vertex buffer can serve every program. Each raw string passes through trimIndent, which
 * drops the leading blank line so #version is the first line as ESSL requires, then gets a
 * trailing newline.
 */
package dev.timefield.app.gl

/**
 * Stateless holder with no GL calls: every member is a val set once, when the object is first
 * accessed, and compiling, linking and uniform upload are left to callers. Uniform and varying
 * names here are the strings callers must look up, so renaming one on either side breaks the
 * binding. The two OES variants and ACCUM_FRAG require GL_OES_EGL_image_external_essl3 and will
 * not compile where it is missing. BLIT_FRAG_2D, BLIT_FRAG_RING, SWAP_FRAG and MELT_SLICE_FRAG use
 * only core sampler types. The ring, accumulation, swap and melt stages ask for highp float, while
 * the plain blits use mediump.
 */
object Shaders {

    /**
     * Column-major 4x4 identity, the layout glUniformMatrix4fv expects when transpose is false.
     * Passed as uUvMatrix, it leaves vUv equal to aPos*0.5+0.5, so corner (-1,-1) samples (0,0)
     * and (1,1) samples (1,1). Passed as uCamTexMatrix, it makes the camera lookup use
     * canvas-space coordinates unchanged. The val holds one shared FloatArray instance, and
     * FloatArray contents are writable, so any in-place change to its elements would be seen by
     * every later use of this identity.
     */
    val IDENTITY_16: FloatArray = floatArrayOf(
        1f, 0f, 0f, 0f,   // column 0
        0f, 1f, 0f, 0f,   // column 1
        0f, 0f, 1f, 0f,   // column 2
        0f, 0f, 0f, 1f,   // column 3 (translation)
    )

    // Full-screen quad: positions in [-1,1], scaled by uScale into gl_Position.
    // vUv is the quad's [0,1] texcoord (pos*0.5+0.5) transformed by uUvMatrix.
    val BLIT_VERT: String = """
        #version 300 es
        layout(location = 0) in vec2 aPos;
        uniform mat4 uUvMatrix;
        uniform vec2 uScale;
        out vec2 vUv;
        void main() {
            vUv = (uUvMatrix * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;
            gl_Position = vec4(aPos * uScale, 0.0, 1.0);
        }
    """.trimIndent() + "\n"

    // samplerExternalOES variant: plain copy of an external (camera) texture.
    // Requires GL_OES_EGL_image_external_essl3 for ESSL 3.00.
    val BLIT_FRAG_OES: String = """
        #version 300 es
        #extension GL_OES_EGL_image_external_essl3 : require
        precision mediump float;
        uniform samplerExternalOES uTex;
        in vec2 vUv;
        out vec4 outColor;
        void main() { outColor = texture(uTex, vUv); }
    """.trimIndent() + "\n"

    // sampler2D variant: plain copy of a regular 2-D texture.
    val BLIT_FRAG_2D: String = """
        #version 300 es
        precision mediump float;
        uniform sampler2D uTex;
        in vec2 vUv;
        out vec4 outColor;
        void main() { outColor = texture(uTex, vUv); }
    """.trimIndent() + "\n"

    // samplerExternalOES variant that replaces the sampled alpha with uAlpha.
    val BLIT_FRAG_OES_ALPHA: String = """
        #version 300 es
        #extension GL_OES_EGL_image_external_essl3 : require
        precision mediump float;
        uniform samplerExternalOES uTex;
        uniform float uAlpha;
        in vec2 vUv;
        out vec4 outColor;
        void main() { outColor = vec4(texture(uTex, vUv).rgb, uAlpha); }
    """.trimIndent() + "\n"

    // Ring-unwrapping blit for continuous scans: remaps each pixel's position along
    // uNormal onto the wrapped ring so the newest content sits at the anchor. One
    // front uses a single full-period ring; two fronts use mirrored half-rings.
    val BLIT_FRAG_RING: String = """
        #version 300 es
        precision highp float;
        uniform sampler2D uTex;
        uniform vec2 uOrigin, uNormal, uTangent;
        uniform float uBoundaryPos, uBoundaryNeg;
        uniform float uAnchorS;     // frontCount 1: uBoundaryPos - newestWrapped (full ring). 2: +side newestWrapped_A.
        uniform float uAnchorNeg;   // frontCount 2 only: −side newestWrapped_B (in [-uBoundaryNeg, 0)).
        uniform int   uFrontCount;
        in vec2 vUv;
        out vec4 outColor;
        void main() {
            vec2 rel = vUv - uOrigin;
            float along = dot(rel, uNormal);
            float across = dot(rel, uTangent);
            float wrapped;
            if (uFrontCount < 2) {
                // CLASSIC+∞: single full-period ring.
                float period = uBoundaryPos + uBoundaryNeg;
                wrapped = mod(along - uAnchorS + uBoundaryNeg, period) - uBoundaryNeg;
            } else if (along >= 0.0) {
                // +side half-ring [0, uBoundaryPos): newest at center (along = 0),
                // age increasing outward, wrap seam at the +edge.
                wrapped = mod(uAnchorS - along, uBoundaryPos);
            } else {
                // −side half-ring [-uBoundaryNeg, 0): MIRROR of the +side (front B
                // sweeps DECREASING d). newest at center, wrap seam at the −edge.
                wrapped = -mod(along - uAnchorNeg, uBoundaryNeg);
            }
            vec2 sampleUv = uOrigin + wrapped * uNormal + across * uTangent;
            outColor = texture(uTex, sampleUv);
        }
    """.trimIndent() + "\n"

    /**
     * Canvas-pass vertex stage with no matrix and no scale, so the quad always covers the full
     * viewport. vCanvasUv runs from (0,0) at aPos (-1,-1) to (1,1) at aPos (1,1), with (0.5,0.5)
     * at the center. ACCUM_FRAG, SWAP_FRAG and MELT_SLICE_FRAG each declare in vec2 vCanvasUv and
     * none declares vUv, so they pair with this stage rather than BLIT_VERT. The same value serves
     * as position and sampling coordinate: a fragment at uv (0.25,0.75) reads the previous canvas
     * or a ring layer at exactly (0.25,0.75).
     */
    val ACCUM_VERT: String = """
        #version 300 es
        layout(location = 0) in vec2 aPos;
        out vec2 vCanvasUv;
        void main() {
            vCanvasUv = aPos * 0.5 + 0.5;
            gl_Position = vec4(aPos, 0.0, 1.0);
        }
    """.trimIndent() + "\n"

    /**
     * Per fragment, it measures d along uNormal and tcol along uTangent from uOrigin and starts
     * from the previous canvas value. For each of up to two fronts, it writes when d falls in the
     * band between the displaced prev and curr positions. Unshaped bounded example: prevS 0.20,
     * currS 0.30 and uSlitWidth 0.01 give lo 0.20 and hi 0.30. At d 0.25, t is 0.5 and srcS equals
     * uSourceS; at d 0.20, t is 0 and srcS is uSourceS minus 0.005. With uRingWrap set and a +side
     * front at prevS 0.9, currS 0.1, d 0.95 and d 0.05 are written but d 0.5 is not.
     */
    val ACCUM_FRAG: String = """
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
    """.trimIndent() + "\n"

    // Time-displacement from a ring of past frames stored in a texture array: the
    // delay ramps linearly along one axis (optionally inverted) and blends the two
    // nearest ring layers.
    val SWAP_FRAG: String = """
        #version 300 es
        precision highp float;
        precision highp sampler2DArray;

        uniform sampler2DArray uRing;
        uniform int uHead;
        uniform int uRingSize;
        uniform int uMaxDelay;
        uniform int uMaxRepDelay;   // uRingSize - 1
        uniform int uInvert;
        uniform int uAxis;          // 0 = X, 1 = Y

        in vec2 vCanvasUv;
        out vec4 outColor;

        int floorModI(int a, int n) {
            int m = a % n;
            return (m < 0) ? m + n : m;
        }

        void main() {
            float alongAxis = (uAxis == 1) ? vCanvasUv.y : vCanvasUv.x;
            float ramp = (uInvert != 0) ? (1.0 - alongAxis) : alongAxis;
            float d = ramp * float(uMaxDelay);
            int floorDelay = int(floor(d));
            float frac = d - float(floorDelay);
            // Clamp to N-1 BEFORE floorMod.
            int nearDelay = clamp(floorDelay, 0, uMaxRepDelay);
            int farDelay = clamp(floorDelay + 1, 0, uMaxRepDelay);
            float weight = (nearDelay == farDelay) ? 0.0 : frac;
            int nearLayer = floorModI(uHead - nearDelay, uRingSize);
            int farLayer  = floorModI(uHead - farDelay, uRingSize);
            vec4 nearC = texture(uRing, vec3(vCanvasUv, float(nearLayer)));
            vec4 farC  = texture(uRing, vec3(vCanvasUv, float(farLayer)));
            outColor = mix(nearC, farC, weight);
        }
    """.trimIndent() + "\n"

    // Extends SWAP_FRAG's ring-layer sample with a SUMMED delay field: a quantized
    // gradient base delay plus up to 8 additive wave pulses plus an optional focal
    // depth, clamped to the ring's representable range [0, N-1] BEFORE probing
    // layers. With an empty field (uWaveCount = 0, focus inactive) the sum collapses
    // to the plain gradient.
    //
    // Pulse envelope: meltPulse(x) = 0.5*(1+cos(pi*x)) for |x| < 1, else 0 — a
    // raised-cosine bump that is EXACTLY 0 at |x| == 1 (ring edge) and beyond.
    val MELT_SLICE_FRAG: String = """
        #version 300 es
        precision highp float;
        precision highp sampler2DArray;

        #define MELT_WAVE_CAP 8
        const float MELT_PI = 3.1415927;
        const float MELT_MIN_SLICE = 1.0 / 960.0;   // == MeltGradient.MIN_SLICE_SIZE (1px floor, div guard)

        uniform sampler2DArray uRing;
        uniform int uHead;
        uniform int uRingSize;
        uniform int uMaxRepDelay;   // uRingSize - 1
        uniform float uMaxDelay;    // artistic delay scale (frames)

        uniform vec2  uGradDir;
        uniform float uSliceSize;       // band width along the axis (small=smooth, large=stepped)
        uniform float uOffsetPerSlice;  // 0..1 per-step strength (subsumes the old intensity)

        uniform vec2  uFocusPos;
        uniform float uFocusDepth;
        uniform int   uFocusActive;

        uniform int   uWaveCount;
        uniform float uWaveOriginX[MELT_WAVE_CAP];
        uniform float uWaveOriginY[MELT_WAVE_CAP];
        uniform float uWaveAge[MELT_WAVE_CAP];
        uniform float uWaveAmp[MELT_WAVE_CAP];
        uniform float uWaveSpeed[MELT_WAVE_CAP];
        uniform float uWaveWidth[MELT_WAVE_CAP];
        uniform float uWaveDecayTau;

        in vec2 vCanvasUv;
        out vec4 outColor;

        int floorModI(int a, int n) {
            int m = a % n;
            return (m < 0) ? m + n : m;
        }

        // Raised-cosine (Hann) bump: 1 at x=0, tapering to 0 at |x|=1, exactly 0 beyond.
        float meltPulse(float x) {
            float ax = abs(x);
            if (ax >= 1.0) return 0.0;
            return 0.5 * (1.0 + cos(MELT_PI * x));
        }

        void main() {
            vec2 p = vCanvasUv;
            // Quantized base delay (line-for-line with MeltDelayMath.gradientDelay):
            //   alongAxis = dot(p-0.5, dir) + 0.5
            //   base = clamp( floor(alongAxis/sliceSize) * offsetPerSlice*maxDelay*sliceSize, 0, N-1 )
            float offX = p.x - 0.5;
            float offY = p.y - 0.5;
            float alongAxis = offX * uGradDir.x + offY * uGradDir.y + 0.5;
            float slice = max(uSliceSize, MELT_MIN_SLICE);
            float sliceIndex = floor(alongAxis / slice);
            float offsetPerSliceFrames = uOffsetPerSlice * uMaxDelay * slice;
            float sum = clamp(sliceIndex * offsetPerSliceFrames, 0.0, float(uMaxRepDelay));
            // focalDelay: dist(p, focus) * depth * maxDelay (gated by uFocusActive)
            if (uFocusActive != 0) {
                float fdx = p.x - uFocusPos.x;
                float fdy = p.y - uFocusPos.y;
                sum += sqrt(fdx * fdx + fdy * fdy) * uFocusDepth * uMaxDelay;
            }
            // Sum wave contributions: amplitude * exp(-age/tau) * pulse((dist - speed*age)/width)
            for (int i = 0; i < MELT_WAVE_CAP; i++) {
                if (i >= uWaveCount) break;
                float age = max(uWaveAge[i], 0.0);
                float r = uWaveSpeed[i] * age;
                float dx = p.x - uWaveOriginX[i];
                float dy = p.y - uWaveOriginY[i];
                float dist = sqrt(dx * dx + dy * dy);
                float decay = exp(-age / uWaveDecayTau);
                sum += uWaveAmp[i] * decay * meltPulse((dist - r) / uWaveWidth[i]);
            }
            float d = clamp(sum, 0.0, float(uMaxRepDelay));
            int floorDelay = int(floor(d));
            float frac = d - float(floorDelay);
            // Clamp to N-1 BEFORE floorMod (identical to SWAP_FRAG).
            int nearDelay = clamp(floorDelay, 0, uMaxRepDelay);
            int farDelay = clamp(floorDelay + 1, 0, uMaxRepDelay);
            float weight = (nearDelay == farDelay) ? 0.0 : frac;
            int nearLayer = floorModI(uHead - nearDelay, uRingSize);
            int farLayer  = floorModI(uHead - farDelay, uRingSize);
            vec4 nearC = texture(uRing, vec3(vCanvasUv, float(nearLayer)));
            vec4 farC  = texture(uRing, vec3(vCanvasUv, float(farLayer)));
            outColor = mix(nearC, farC, weight);
        }
    """.trimIndent() + "\n"
}
