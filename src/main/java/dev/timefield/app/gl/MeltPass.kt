package dev.timefield.app.gl

import android.opengl.GLES30
import dev.timefield.app.engine.swap.MeltUniforms

/**
 * The MELT compose pass: reads the history ring, blends two neighbouring ring
 * layers by a per-pixel fractional delay, and writes the result to a [SwapTarget].
 * Mirrors [SwapPass] (same shared quad / SwapTarget / wrap-safe floorMod idiom) but
 * additionally sums the quantized gradient offset, a focus well, and up to 8 ripple
 * waves into one per-pixel sum, clamps it to [0, uRingSize-1], and only then
 * floors / blends / wraps. Per pixel, the source slot is
 *
 * ```
 * D(x,y) = clamp( baseDelay
 *               + (focusActive ? dist((x,y), focusPos) * focusDepth * maxDelay : 0)
 *               + sum over W: waveAmp * exp(-age/waveDecayTau)
 *                                     * meltPulse( (dist((x,y), wo) - waveSpeed*age) / waveWidth ),
 *                  0, maxRepresentableDelay )
 * ```
 *
 * where `baseDelay = clamp(floor(alongAxis/sliceSize)*offsetPerSlice*maxDelay*sliceSize, 0, N-1)`
 * and `alongAxis = dot(p - 0.5, gradientDirection) + 0.5`. The sum is clamped to
 * [0, N-1] BEFORE floor/frac/neighbour selection so it can never read past the
 * oldest representable layer. The result is then lerped between the two neighbouring
 * layers at `(floor(D), floor(D)+1)` - `mix(near,far,frac)`, with `frac = 0` exactly
 * when the two neighbours coincide (`floorDelay >= N-1`).
 *
 * The wrap `(head - delay) mod N` is hand-rolled as `floorModI` because GLSL `%`
 * is not floored for negative operands.
 */
class MeltPass(private val quad: QuadGeometry) {

    /**
     * The vertex shader maps the quad's [-1, 1] positions to [0, 1] UVs, so QuadGeometry needs no
     * UV attribute.
     */
    private val program = GlslProgram(
        "#version 300 es\n" +
            "layout(location = 0) in vec2 aPos;\n" +
            "out vec2 vCanvasUv;\n" +
            "void main() {\n" +
            "    vCanvasUv = aPos * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(aPos, 0.0, 1.0);\n" +
            "}\n",
        "#version 300 es\n" +
            "precision highp float;\n" +
            "precision highp sampler2DArray;\n" +
            "\n" +
            "#define MELT_WAVE_CAP 8\n" +
            "const float MELT_PI = 3.1415927;\n" +
            "const float MELT_MIN_SLICE = 1.0 / 960.0;   // == MeltGradient.MIN_SLICE_SIZE (1px floor, div guard)\n" +
            "\n" +
            "uniform sampler2DArray uRing;\n" +
            "uniform int uHead;\n" +
            "uniform int uRingSize;\n" +
            "uniform int uMaxRepDelay;   // uRingSize - 1\n" +
            "uniform float uMaxDelay;    // artistic delay scale (frames)\n" +
            "\n" +
            "uniform vec2  uGradDir;\n" +
            "uniform float uSliceSize;       // band width along the axis (small=smooth, large=stepped)\n" +
            "uniform float uOffsetPerSlice;  // 0..1 per-step strength (subsumes the old intensity)\n" +
            "\n" +
            "uniform vec2  uFocusPos;\n" +
            "uniform float uFocusDepth;\n" +
            "uniform int   uFocusActive;\n" +
            "\n" +
            "uniform int   uWaveCount;\n" +
            "uniform float uWaveOriginX[MELT_WAVE_CAP];\n" +
            "uniform float uWaveOriginY[MELT_WAVE_CAP];\n" +
            "uniform float uWaveAge[MELT_WAVE_CAP];\n" +
            "uniform float uWaveAmp[MELT_WAVE_CAP];\n" +
            "uniform float uWaveSpeed[MELT_WAVE_CAP];\n" +
            "uniform float uWaveWidth[MELT_WAVE_CAP];\n" +
            "uniform float uWaveDecayTau;\n" +
            "\n" +
            "in vec2 vCanvasUv;\n" +
            "out vec4 outColor;\n" +
            "\n" +
            "int floorModI(int a, int n) {\n" +
            "    int m = a % n;\n" +
            "    return (m < 0) ? m + n : m;\n" +
            "}\n" +
            "\n" +
            "// Raised-cosine (Hann) bump: 1 at x=0, tapering to 0 at |x|=1, exactly 0 beyond.\n" +
            "float meltPulse(float x) {\n" +
            "    float ax = abs(x);\n" +
            "    if (ax >= 1.0) return 0.0;\n" +
            "    return 0.5 * (1.0 + cos(MELT_PI * x));\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 p = vCanvasUv;\n" +
            "    // Quantized base delay (line-for-line with MeltDelayMath.gradientDelay):\n" +
            "    //   alongAxis = dot(p-0.5, dir) + 0.5\n" +
            "    //   base = clamp( floor(alongAxis/sliceSize) * offsetPerSlice*maxDelay*sliceSize, 0, N-1 )\n" +
            "    float offX = p.x - 0.5;\n" +
            "    float offY = p.y - 0.5;\n" +
            "    float alongAxis = offX * uGradDir.x + offY * uGradDir.y + 0.5;\n" +
            "    float slice = max(uSliceSize, MELT_MIN_SLICE);\n" +
            "    float sliceIndex = floor(alongAxis / slice);\n" +
            "    float offsetPerSliceFrames = uOffsetPerSlice * uMaxDelay * slice;\n" +
            "    float sum = clamp(sliceIndex * offsetPerSliceFrames, 0.0, float(uMaxRepDelay));\n" +
            "    // focalDelay: dist(p, focus) * depth * maxDelay (gated by uFocusActive)\n" +
            "    if (uFocusActive != 0) {\n" +
            "        float fdx = p.x - uFocusPos.x;\n" +
            "        float fdy = p.y - uFocusPos.y;\n" +
            "        sum += sqrt(fdx * fdx + fdy * fdy) * uFocusDepth * uMaxDelay;\n" +
            "    }\n" +
            "    // Sum wave contributions: amplitude * exp(-age/tau) * pulse((dist - speed*age)/width)\n" +
            "    for (int i = 0; i < MELT_WAVE_CAP; i++) {\n" +
            "        if (i >= uWaveCount) break;\n" +
            "        float age = max(uWaveAge[i], 0.0);\n" +
            "        float r = uWaveSpeed[i] * age;\n" +
            "        float dx = p.x - uWaveOriginX[i];\n" +
            "        float dy = p.y - uWaveOriginY[i];\n" +
            "        float dist = sqrt(dx * dx + dy * dy);\n" +
            "        float decay = exp(-age / uWaveDecayTau);\n" +
            "        sum += uWaveAmp[i] * decay * meltPulse((dist - r) / uWaveWidth[i]);\n" +
            "    }\n" +
            "    float d = clamp(sum, 0.0, float(uMaxRepDelay));\n" +
            "    int floorDelay = int(floor(d));\n" +
            "    float frac = d - float(floorDelay);\n" +
            "    // Clamp to N-1 BEFORE floorMod (identical to SWAP_FRAG).\n" +
            "    int nearDelay = clamp(floorDelay, 0, uMaxRepDelay);\n" +
            "    int farDelay = clamp(floorDelay + 1, 0, uMaxRepDelay);\n" +
            "    float weight = (nearDelay == farDelay) ? 0.0 : frac;\n" +
            "    int nearLayer = floorModI(uHead - nearDelay, uRingSize);\n" +
            "    int farLayer  = floorModI(uHead - farDelay, uRingSize);\n" +
            "    vec4 nearC = texture(uRing, vec3(vCanvasUv, float(nearLayer)));\n" +
            "    vec4 farC  = texture(uRing, vec3(vCanvasUv, float(farLayer)));\n" +
            "    outColor = mix(nearC, farC, weight);\n" +
            "}\n",
    )

    /**
     * Locations are looked up once after linking. Any that come back -1 make their uploads no-ops.
     */
    private val uRing = program.uniformLocation("uRing")
    private val uHead = program.uniformLocation("uHead")
    private val uRingSize = program.uniformLocation("uRingSize")
    private val uMaxRepDelay = program.uniformLocation("uMaxRepDelay")
    private val uMaxDelay = program.uniformLocation("uMaxDelay")
    private val uGradDir = program.uniformLocation("uGradDir")
    private val uSliceSize = program.uniformLocation("uSliceSize")
    private val uOffsetPerSlice = program.uniformLocation("uOffsetPerSlice")
    private val uFocusPos = program.uniformLocation("uFocusPos")
    private val uFocusDepth = program.uniformLocation("uFocusDepth")
    private val uFocusActive = program.uniformLocation("uFocusActive")
    private val uWaveCount = program.uniformLocation("uWaveCount")
    /**
     * For the wave arrays this is the location of element 0, and glUniform1fv fills consecutive
     * elements from there.
     */
    private val uWaveOriginX = program.uniformLocation("uWaveOriginX")
    private val uWaveOriginY = program.uniformLocation("uWaveOriginY")
    private val uWaveAge = program.uniformLocation("uWaveAge")
    private val uWaveAmp = program.uniformLocation("uWaveAmp")
    private val uWaveSpeed = program.uniformLocation("uWaveSpeed")
    private val uWaveWidth = program.uniformLocation("uWaveWidth")
    private val uWaveDecayTau = program.uniformLocation("uWaveDecayTau")

    fun draw(ringTexId: Int, u: MeltUniforms, head: Int, target: SwapTarget) {
        // Bind the target before drawing. All program, texture and uniform state is set
        // afterwards.
        target.bindForWrite()
        program.use()

        // Texture unit 0 and the uRing = 0 sampler value must agree.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, ringTexId)
        GLES30.glUniform1i(uRing, 0)
        // head may be any int, because the shader wraps it. With head = 2, delay 5 and N = 4: (2 -
        // 5) % 4 = -3, and -3 + 4 = 1 gives layer 1.
        GLES30.glUniform1i(uHead, head)
        GLES30.glUniform1i(uRingSize, u.ringSize)
        // This is the clamp limit for the summed delay. With N = 8 and d = 6.4, the layers blended
        // are 6 and 7 at weight 0.4. With d = 7, both neighbours are 7 and the weight is 0.
        GLES30.glUniform1i(uMaxRepDelay, u.maxRepresentableDelay)
        GLES30.glUniform1f(uMaxDelay, u.maxDelayFrames)
        // Gradient liquid-melt offset. The shader derives `alongAxis` per pixel from the
        // direction and adds the clamped `floor(alongAxis/sliceSize)*offsetPerSlice*maxDelay*sliceSize`.
        GLES30.glUniform2f(uGradDir, u.gradient.direction.x, u.gradient.direction.y)
        // The shader floors sliceSize at 1/960 before dividing by it. Example: dir (1,0), p.x =
        // 0.75, slice 0.25 gives index 3. With offsetPerSlice 0.5 and maxDelay 30, that is
        // 3*0.5*30*0.25 = 11.25 frames before the clamp.
        GLES30.glUniform1f(uSliceSize, u.gradient.sliceSize)
        GLES30.glUniform1f(uOffsetPerSlice, u.gradient.offsetPerSlice)
        // Focus push-pull well: gated by uFocusActive; when on, sum += dist(p,uFocusPos)*uFocusDepth*uMaxDelay.
        GLES30.glUniform2f(uFocusPos, u.focus.position.x, u.focus.position.y)
        GLES30.glUniform1f(uFocusDepth, u.focus.depth)
        // Uploaded as an int; the shader treats any nonzero value as on.
        GLES30.glUniform1i(uFocusActive, if (u.focus.active) 1 else 0)
        // Ripple waves - one count + six parallel float arrays.
        val n = u.cap
        // The shader loop stops at uWaveCount, so entries past it are ignored. The fixed loop
        // bound means counts above 8 act as 8.
        GLES30.glUniform1i(uWaveCount, u.waveCount)
        GLES30.glUniform1fv(uWaveOriginX, n, u.waveOriginX, 0)
        GLES30.glUniform1fv(uWaveOriginY, n, u.waveOriginY, 0)
        GLES30.glUniform1fv(uWaveAge, n, u.waveAgeSeconds, 0)
        GLES30.glUniform1fv(uWaveAmp, n, u.waveAmplitude, 0)
        GLES30.glUniform1fv(uWaveSpeed, n, u.waveSpeedPerSec, 0)
        GLES30.glUniform1fv(uWaveWidth, n, u.waveWidth, 0)
        // The shader divides age by this value and divides distance by each waveWidth, so both
        // should be > 0.
        GLES30.glUniform1f(uWaveDecayTau, u.waveDecayTau)
        quad.draw()

        // Restore the default framebuffer. The target keeps the composed frame.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    fun release() {
        // Only the program is deleted here. The shared quad is released separately, after every
        // pass using it.
        program.release()
        // The VAO/VBO belong to the shared QuadGeometry.
    }
}
