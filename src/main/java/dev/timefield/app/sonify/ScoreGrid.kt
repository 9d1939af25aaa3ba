package dev.timefield.app.sonify

/**
 * A score grid snapshot of [columns] by [rows] [cells].
 */
class ScoreGrid(
    val columns: Int,
    val rows: Int,
    val cells: Array<Array<Cell>>,
)
