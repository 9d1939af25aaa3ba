package dev.timefield.app.engine.slits

/**
 * The direction the effect runs in: an axis plus whether the effect is inverted along it.
 */
enum class SlitDirection(
    val axis: SlitAxis,
    val invertEffect: Boolean,
) {
    /**
     * RIGHT and DOWN run uninverted, while LEFT and UP invert the effect along the same axes.
     */
    RIGHT(SlitAxis.X, invertEffect = false),
    LEFT(SlitAxis.X, invertEffect = true),
    UP(SlitAxis.Y, invertEffect = true),
    DOWN(SlitAxis.Y, invertEffect = false),
}
