/*
 * Holds one sampled colour, channels in 0..1, plus whether its UV lay inside the canvas.
 */
package dev.timefield.app.sonify

data class Cell(val r: Float, val g: Float, val b: Float, val inBounds: Boolean)
