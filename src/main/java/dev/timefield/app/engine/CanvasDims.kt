/*
 * Width and height returned by CanvasResolver.resolve; zero-size input yields CanvasDims(0, 0).
 */
package dev.timefield.app.engine

data class CanvasDims(val width: Int, val height: Int)
