/*
 * Tests the rules that turn image rows and cells into sound. PitchTable and SonificationParams
 * build per-row frequency tables, either spaced geometrically or snapped to a scale. CellMapping
 * shapes brightness into amplitude, colour into stereo pan, and applies a loudness tilt across
 * pitch rows.
 */
package dev.timefield.app.sonify

import dev.timefield.app.audio.SonificationParams
import dev.timefield.app.ui.SoundScale
import dev.timefield.app.ui.SoundSettings
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PitchAndCellRulesTest {
    /**
     * Gives the distance in semitones as 12·log2(hz/root); whole numbers mean the frequency sits
     * exactly on an equal-tempered note.
     */
    private fun semitonesAbove(hz: Float, rootHz: Float) = 12.0 * ln(hz / rootHz.toDouble()) / ln(2.0)

    @Test
    fun continuousTableStepsGeometricallyBetweenTheRangeEnds() {
        // From 100 to 400 Hz over 3 rows the ratio per step is 2. Reversing flips the order, and
        // +12 semitones doubles each row. The harmonic series instead gives root × 1..4 and
        // ignores the 1..2 range passed in.
        val t = PitchTable.buildFreqTable(100f, 400f, 3, Scale.CONTINUOUS)
        assertArrayEquals(floatArrayOf(100f, 200f, 400f), t, 1e-3f)
        assertArrayEquals(floatArrayOf(400f, 200f, 100f), PitchTable.buildFreqTable(100f, 400f, 3, Scale.CONTINUOUS, reversePitchAxis = true), 1e-3f)
        assertArrayEquals(floatArrayOf(200f, 400f, 800f), PitchTable.buildFreqTable(100f, 400f, 3, Scale.CONTINUOUS, transposeSemitones = 12f), 1e-2f)
        assertArrayEquals(floatArrayOf(50f, 100f, 150f, 200f), PitchTable.buildFreqTable(1f, 2f, 4, Scale.HARMONIC_SERIES, rootHz = 50f), 1e-3f)
    }

    @Test
    fun scaledSettingsSnapEveryRowToTheScaleOfTheRoot() {
        // rootSemitone 9 is A above middle C, 440 Hz.
        val cases = mapOf(
            SoundScale.MAJOR_PENTATONIC to setOf(0, 2, 4, 7, 9),
            SoundScale.MINOR to setOf(0, 2, 3, 5, 7, 8, 10),
            SoundScale.WHOLE_TONE to setOf(0, 2, 4, 6, 8, 10),
            SoundScale.CHROMATIC to (0..11).toSet(),
        )
        for ((scale, degrees) in cases) {
            // Each scale is built over 64 rows from the root semitone 9.
            val table = SonificationParams.buildFreqTable(SoundSettings(scale = scale, rootSemitone = 9), 64)
            for (i in table.indices) {
                val semi = semitonesAbove(table[i], 440f)
                assertEquals("$scale row $i", semi.roundToInt().toDouble(), semi, 1e-3)
                // floorMod maps rows below 440 Hz, which have negative offsets, into 0..11 before
                // the degree check.
                assertTrue("$scale row $i", Math.floorMod(semi.roundToInt(), 12) in degrees)
                // Only non-decreasing is required, because neighbouring rows can snap to the same
                // note.
                if (i > 0) assertTrue("$scale rising at $i", table[i] >= table[i - 1])
            }
            // Snapping stays within half a scale step of the 55..3520 Hz range.
            assertTrue(table.first() < 60f && table.last() > 3200f)
        }
    }

    @Test
    fun amplitudeCurveGatesDarkCellsAndShapesTheRest() {
        // With gamma 2 and threshold 0.1: 0.09 is gated to 0, 0.1 gives 0.1² = 0.01, 0.5 gives
        // 0.25, and 1.5 is capped at 1.
        val curve = CellMapping.AmplitudeCurve(gamma = 2f, gateThreshold = 0.1f)
        assertEquals(0f, CellMapping.shapeAmplitude(0.09f, curve), 0f)
        assertEquals(0.01f, CellMapping.shapeAmplitude(0.1f, curve), 1e-6f)
        assertEquals(0.25f, CellMapping.shapeAmplitude(0.5f, curve), 1e-6f)
        assertEquals(1f, CellMapping.shapeAmplitude(1.5f, curve), 0f)
        assertEquals(1f, CellMapping.luminance(1f, 1f, 1f), 1e-6f)
    }

    @Test
    fun panFollowsRedToGreenAndTiltIsCapped() {
        // Full red pans left by the given width, full green pans right, and equal red and green
        // stay centred. A width of 3 is capped at 1.
        assertEquals(-0.6f, CellMapping.pan(1f, 0f, 0.6f), 1e-3f)
        assertEquals(0.6f, CellMapping.pan(0f, 1f, 0.6f), 1e-3f)
        assertEquals(0f, CellMapping.pan(0.5f, 0.5f, 1f), 1e-6f)
        assertEquals(1f, CellMapping.pan(0f, 1f, 3f), 0f)
        // The lowest row gets gain 1 (0 dB). For row 2 of 5, halfway up, 3 octaves × 3 dB gives 9
        // dB.
        assertEquals(1f, CellMapping.equalLoudnessTilt(0, 128), 0f)
        // 3 dB/octave over the nominal 6 octaves reaches 18 dB and is capped at 12.
        assertEquals(10f.pow(12f / 20f), CellMapping.equalLoudnessTilt(127, 128), 1e-4f)
        assertEquals(10f.pow(9f / 20f), CellMapping.equalLoudnessTilt(2, 5), 1e-4f)
        // With 0 dB per octave there is no tilt, even on the top row.
        assertEquals(1f, CellMapping.equalLoudnessTilt(127, 128, dbPerOctave = 0f), 0f)
    }
}
