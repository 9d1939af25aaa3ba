package dev.timefield.app.sonify

/**
 * Bounded ring of [Cell] columns stored in parallel primitive
 * arrays (split-by-channel + in-bounds mask) instead of per-cell objects.
 *
 * - `rgb` is a flat `FloatArray` of size `capacity * rows * 3`. Layout:
 *   `[slot 0 row 0 r, slot 0 row 0 g, slot 0 row 0 b, slot 0 row 1 r, …]`
 *   so a full column for `slotIndex` is `rgb[slotIndex*rows*3 .. (slotIndex+1)*rows*3]`.
 * - `inBounds` is a flat `BooleanArray` of size `capacity * rows`,
 *   same indexing without the `*3`.
 *
 * [size] is backed by a `@Volatile Int` so a reader on another thread sees
 * a valid count (the per-slot writes happen before the writeSlot increment,
 * which happens before the count increment).
 *
 * [clear] resets the indices but does NOT zero the backing arrays —
 * subsequent [toScoreGrid] calls only read columns the writeSlot has
 * since overwritten, so old data is structurally invisible.
 */
class ScoreTapeRing(
    val rows: Int = 128,
    capacity: Int,
) {
    /**
     * Both must be at least 1, so the modulo by capacity never divides by zero and every slot has
     * width.
     */
    init {
        require(rows >= 1) { "rows must be >= 1 (got $rows)" }
        require(capacity >= 1) { "capacity must be >= 1 (got $capacity)" }
    }

    /** Maximum number of columns the ring retains. */
    val capacity: Int = capacity

    private val rgb = FloatArray(capacity * rows * 3)
    private val inBounds = BooleanArray(capacity * rows)

    @Volatile private var count: Int = 0
    @Volatile private var writeSlot: Int = 0

    /** Current number of valid columns (`0 <= size <= capacity`). */
    val size: Int get() = count

    /** True when no columns have been appended yet. */
    val isEmpty: Boolean get() = count == 0

    /** Drop all columns. Backing arrays are not zeroed (old writes are structurally invisible). */
    fun clear() {
        writeSlot = 0
        count = 0
    }

    /**
     * Append one column. [rgbColumn] is a flat `rows*3` float array; [inBoundsColumn]
     * is a `rows`-sized flag array. Both are copied by value into the ring;
     * the caller's arrays can be reused for the next frame.
     */
    fun append(rgbColumn: FloatArray, inBoundsColumn: BooleanArray) {
        require(rgbColumn.size == rows * 3) {
            "rgbColumn must be sized rows*3=${rows * 3} (got ${rgbColumn.size})"
        }
        require(inBoundsColumn.size == rows) {
            "inBoundsColumn must be sized rows=$rows (got ${inBoundsColumn.size})"
        }
        // writeSlot is read once so both copies target the same slot.
        val slot = writeSlot
        System.arraycopy(rgbColumn, 0, rgb, slot * rows * 3, rows * 3)
        System.arraycopy(inBoundsColumn, 0, inBounds, slot * rows, rows)
        // Wraps to slot 0 after the last slot, so once full each append overwrites the oldest
        // column.
        writeSlot = (slot + 1) % capacity
        // count stops at capacity; later appends replace columns without growing size.
        if (count < capacity) count += 1
    }

    /**
     * Materialize the current contents as a chronological [ScoreGrid]. Allocates
     * a fresh cell grid per call; callers should invoke once per UI
     * update, not once per frame.
     */
    fun toScoreGrid(): ScoreGrid {
        // Until the ring fills, the oldest column sits in slot 0; after that writeSlot points at
        // the oldest. With capacity 4 and 6 appends, writeSlot is 2 and the order is slots 2, 3,
        // 0, 1.
        val startSlot = if (count < capacity) 0 else writeSlot
        // The column count is read once so the outer array size, the loop and the grid agree.
        val n = count
        val cells = Array(n) { i ->
            val srcSlot = (startSlot + i) % capacity
            val rgbBase = slotRgbOffset(srcSlot)
            val maskBase = slotMaskOffset(srcSlot)
            Array(rows) { r ->
                val base = rgbBase + r * 3
                Cell(
                    r = rgb[base],
                    g = rgb[base + 1],
                    b = rgb[base + 2],
                    inBounds = inBounds[maskBase + r],
                )
            }
        }
        return ScoreGrid(columns = n, rows = rows, cells = cells)
    }

    /**
     * Each row takes three floats (r, g, b), so slot 2 with 128 rows starts at 768.
     */
    private fun slotRgbOffset(slot: Int): Int = slot * rows * 3
    private fun slotMaskOffset(slot: Int): Int = slot * rows
}
