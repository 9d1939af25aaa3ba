/*
 * Renders one fullscreen quad into a SwapTarget, picking each pixel's colour from a 2D-array
 * history ring. draw binds the target and program, puts the ring texture on unit 0, uploads the
 * integer uniforms from SwapUniforms, and draws the shared quad. It then rebinds the default
 * framebuffer. In the shader, the delay grows linearly along one canvas axis. Both neighbour
 * delays are clamped to uMaxRepDelay before being turned into layer indices by a floored modulo
 * from uHead.
 */
package dev.timefield.app.gl

import android.opengl.GLES30
import dev.timefield.app.engine.swap.SwapUniforms

/**
 * The Swap compose pass: for every pixel, read two neighboring slices out of
 * the history ring (one at `floor(d)`, one at `floor(d)+1`) and blend them by
 * the `frac(d)` fraction. The delay is the per-pixel ramp
 * `d = ramp * maxDelay`, where the ramp runs along x (axis 0) or y (axis 1)
 * and is flipped to `1 - ramp` when `invert != 0`.
 */
class SwapPass(private val quad: QuadGeometry) {

    /**
     * Worked case: uMaxDelay=10 and ramp=0.37 give d=3.7, so near=3, far=4 and weight=0.7. With
     * uHead=2 and uRingSize=8, the layers are floorModI(-1,8)=7 and floorModI(-2,8)=6. If
     * uMaxRepDelay=7 and d=9.5, both delays clamp to 7 and weight becomes 0, so the oldest slot is
     * sampled alone.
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
            "uniform sampler2DArray uRing;\n" +
            "uniform int uHead;\n" +
            "uniform int uRingSize;\n" +
            "uniform int uMaxDelay;\n" +
            "uniform int uMaxRepDelay;   // uRingSize - 1\n" +
            "uniform int uInvert;\n" +
            "uniform int uAxis;          // 0 = X, 1 = Y\n" +
            "\n" +
            "in vec2 vCanvasUv;\n" +
            "out vec4 outColor;\n" +
            "\n" +
            "int floorModI(int a, int n) {\n" +
            "    int m = a % n;\n" +
            "    return (m < 0) ? m + n : m;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    float alongAxis = (uAxis == 1) ? vCanvasUv.y : vCanvasUv.x;\n" +
            "    float ramp = (uInvert != 0) ? (1.0 - alongAxis) : alongAxis;\n" +
            "    float d = ramp * float(uMaxDelay);\n" +
            "    int floorDelay = int(floor(d));\n" +
            "    float frac = d - float(floorDelay);\n" +
            "    // Clamp to N-1 BEFORE floorMod.\n" +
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

    private val uRing = program.uniformLocation("uRing")
    private val uHead = program.uniformLocation("uHead")
    private val uRingSize = program.uniformLocation("uRingSize")
    private val uMaxDelay = program.uniformLocation("uMaxDelay")
    private val uMaxRepDelay = program.uniformLocation("uMaxRepDelay")
    private val uInvert = program.uniformLocation("uInvert")
    private val uAxis = program.uniformLocation("uAxis")

    /**
     * Leaves this program in use and the ring bound on texture unit 0 after returning, so later
     * passes must bind their own program and textures.
     */
    fun draw(ringTexId: Int, u: SwapUniforms, target: SwapTarget) {
        target.bindForWrite()
        program.use()

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, ringTexId)
        GLES30.glUniform1i(uRing, 0)

        // The head comes from the uniforms snapshot, so it must match the ring slot most recently
        // written, or every delay shifts by the difference.
        GLES30.glUniform1i(uHead, u.head)
        GLES30.glUniform1i(uRingSize, u.ringSize)
        GLES30.glUniform1i(uMaxDelay, u.maxDelayFrames)
        GLES30.glUniform1i(uMaxRepDelay, u.maxRepresentableDelay)
        GLES30.glUniform1i(uInvert, u.invert)
        GLES30.glUniform1i(uAxis, u.axisCode)

        quad.draw()

        // Rebinding framebuffer 0 keeps later draws from landing in the target's attachment.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    /**
     * Releases only the program, because other passes may still draw the quad.
     */
    fun release() {
        program.release()
        // The VAO/VBO belong to the shared QuadGeometry.
    }
}
