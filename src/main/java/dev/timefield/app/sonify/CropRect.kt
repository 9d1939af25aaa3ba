/*
 * Holds an integer rectangle as a left/top corner plus width and height.
 */
package dev.timefield.app.sonify

data class CropRect(val left: Int, val top: Int, val width: Int, val height: Int)
