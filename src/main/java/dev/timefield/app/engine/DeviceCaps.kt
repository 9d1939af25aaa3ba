package dev.timefield.app.engine

/**
 * Device capability snapshot: the GPU's maximum texture size.
 */
data class DeviceCaps(val maxTextureSize: Int)
