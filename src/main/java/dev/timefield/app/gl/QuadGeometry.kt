package dev.timefield.app.gl

import android.opengl.GLES30
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The SHARED fullscreen-quad vertex array: a single `GL_TRIANGLE_STRIP` covering
 * the whole canvas, positions `{-1,-1, +1,-1, -1,+1, +1,+1}` at attribute 0. The
 * strip derives the two triangles from the four vertices (no index buffer, no
 * CPU-allocated UVs). `vCanvasUv = aPos*0.5+0.5` is derived IN THE SHADER, so UVs
 * are never CPU-uploaded.
 *
 * Passes bind it and draw without deleting its VAO state; only [release] deletes it.
 */
class QuadGeometry {

    private val vao = IntArray(1)
    private val vbo = IntArray(1)

    init {
        val verts = floatArrayOf(-1f, -1f, +1f, -1f, -1f, +1f, +1f, +1f)
        // GL reads native-order direct buffers from their position, so the position is reset to 0.
        // The cast binds the call to Buffer.position(int).
        val buf: FloatBuffer = ByteBuffer.allocateDirect(verts.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(verts)
            .also { (it as Buffer).position(0) }

        GLES30.glGenVertexArrays(1, vao, 0)
        GLES30.glGenBuffers(1, vbo, 0)
        GLES30.glBindVertexArray(vao[0])
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0])
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            verts.size * 4,
            buf,
            GLES30.GL_STATIC_DRAW,
        )
        GLES30.glEnableVertexAttribArray(0)
        // Stride 0 means tightly packed vec2 floats at offset 0 of the bound VBO. This attribute
        // setup is recorded in the VAO.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, 0)
        GLES30.glBindVertexArray(0)
    }

    /** Bind the quad VAO and draw the triangle strip. Callers bind their own program/FBO. */
    fun draw() {
        GLES30.glBindVertexArray(vao[0])
        // The four strip vertices yield the two triangles covering clip space.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        // Unbinding keeps later vertex-state calls from altering this VAO.
        GLES30.glBindVertexArray(0)
    }

    /**
     * Release the shared VAO + VBO. Call from the GL thread after every pass
     * using the quad has been released.
     */
    fun release() {
        GLES30.glDeleteVertexArrays(1, vao, 0)
        GLES30.glDeleteBuffers(1, vbo, 0)
    }
}
