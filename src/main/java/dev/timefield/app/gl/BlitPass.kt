package dev.timefield.app.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import dev.timefield.app.engine.Vec2

/**
 * Copies a texture onto whatever framebuffer the caller has bound (an output surface, the
 * live-swap ring head or the accumulation write side), through the shared quad scaled by
 * `scale` (the letterbox from [LetterboxMath.scale], or `1f to 1f` to fill). The quad's
 * `[0,1]` UV goes through the given column-major matrix before sampling.
 *
 * Four programs share [Shaders.BLIT_VERT]: a plain 2-D copy (the canvas), the continuous-scan
 * ring unwrap of the canvas, a plain external-OES copy (the raw camera) and an OES copy with a
 * fixed alpha (the camera overlay; the caller sets up blending). The caller also sets the
 * viewport; no pass here binds a framebuffer.
 */
class BlitPass(private val quad: QuadGeometry) {

    private val canvas = GlslProgram(Shaders.BLIT_VERT, Shaders.BLIT_FRAG_2D)
    private val ring = GlslProgram(Shaders.BLIT_VERT, Shaders.BLIT_FRAG_RING)
    private val oes = GlslProgram(Shaders.BLIT_VERT, Shaders.BLIT_FRAG_OES)
    private val oesAlpha = GlslProgram(Shaders.BLIT_VERT, Shaders.BLIT_FRAG_OES_ALPHA)

    /** The vertex uniforms and the sampler, looked up once per program. */
    private class Common(p: GlslProgram) {
        val uUvMatrix = p.uniformLocation("uUvMatrix")
        val uScale = p.uniformLocation("uScale")
        val uTex = p.uniformLocation("uTex")
    }

    private val canvasU = Common(canvas)
    private val ringU = Common(ring)
    private val oesU = Common(oes)
    private val oesAlphaU = Common(oesAlpha)

    private val uAlpha = oesAlpha.uniformLocation("uAlpha")
    private val uOrigin = ring.uniformLocation("uOrigin")
    private val uNormal = ring.uniformLocation("uNormal")
    private val uTangent = ring.uniformLocation("uTangent")
    private val uBoundaryPos = ring.uniformLocation("uBoundaryPos")
    private val uBoundaryNeg = ring.uniformLocation("uBoundaryNeg")
    private val uAnchorS = ring.uniformLocation("uAnchorS")
    private val uAnchorNeg = ring.uniformLocation("uAnchorNeg")
    private val uFrontCount = ring.uniformLocation("uFrontCount")

    /** Uses [p], binds [texId] on unit 0 as [target] and uploads the vertex uniforms. */
    private fun begin(
        p: GlslProgram, u: Common, target: Int, texId: Int, uvMatrix: FloatArray,
        scale: Pair<Float, Float>,
    ) {
        p.use()
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(target, texId)
        GLES30.glUniform1i(u.uTex, 0)
        GLES30.glUniformMatrix4fv(u.uUvMatrix, 1, false, uvMatrix, 0)
        GLES30.glUniform2f(u.uScale, scale.first, scale.second)
    }

    /** Plain copy of the 2-D canvas texture [texId]. */
    fun drawCanvas(texId: Int, uvMatrix: FloatArray, scale: Pair<Float, Float>) {
        begin(canvas, canvasU, GLES30.GL_TEXTURE_2D, texId, uvMatrix, scale)
        quad.draw()
    }

    /**
     * The canvas unwrapped around the current front(s), so the newest content sits at the
     * anchor: [origin]/[normal]/[tangent] are the scan line, [bPos]/[bNeg] the ring's extents on
     * either side of it, [anchorP]/[anchorN] the anchors (see [Shaders.BLIT_FRAG_RING]) and
     * [fronts] the front count (one full ring, or two mirrored half-rings).
     */
    fun drawCanvasRing(
        texId: Int,
        uvMatrix: FloatArray,
        scale: Pair<Float, Float>,
        origin: Vec2,
        normal: Vec2,
        tangent: Vec2,
        bPos: Float,
        bNeg: Float,
        anchorP: Float,
        anchorN: Float,
        fronts: Int,
    ) {
        begin(ring, ringU, GLES30.GL_TEXTURE_2D, texId, uvMatrix, scale)
        GLES30.glUniform2f(uOrigin, origin.x, origin.y)
        GLES30.glUniform2f(uNormal, normal.x, normal.y)
        GLES30.glUniform2f(uTangent, tangent.x, tangent.y)
        GLES30.glUniform1f(uBoundaryPos, bPos)
        GLES30.glUniform1f(uBoundaryNeg, bNeg)
        GLES30.glUniform1f(uAnchorS, anchorP)
        GLES30.glUniform1f(uAnchorNeg, anchorN)
        GLES30.glUniform1i(uFrontCount, fronts)
        quad.draw()
    }

    /** Copy of the external (camera) texture [texId] through the camera matrix. */
    fun drawOes(texId: Int, camMatrix: FloatArray, scale: Pair<Float, Float>) {
        begin(oes, oesU, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId, camMatrix, scale)
        quad.draw()
    }

    /** Like [drawOes] with every pixel's alpha set to [alpha], for blending over the canvas. */
    fun drawOesOverlay(texId: Int, camMatrix: FloatArray, scale: Pair<Float, Float>, alpha: Float) {
        begin(oesAlpha, oesAlphaU, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId, camMatrix, scale)
        GLES30.glUniform1f(uAlpha, alpha)
        quad.draw()
    }

    fun release() {
        canvas.release()
        ring.release()
        oes.release()
        oesAlpha.release()
        // The VAO/VBO belong to the shared QuadGeometry.
    }
}
