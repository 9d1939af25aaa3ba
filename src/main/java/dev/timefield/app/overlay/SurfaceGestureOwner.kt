/*
 * Two-value enum naming a surface gesture's owner: LINE or CAMERA.
 */
package dev.timefield.app.overlay

internal enum class SurfaceGestureOwner { LINE, CAMERA }
