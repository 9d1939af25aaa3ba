package dev.timefield.app.audio.dsp

/**
 * One column's per-row state: row i is sounding when `amp[i] > 0`, panned by `pan[i]`.
 */
class ColumnVector(val amp: FloatArray, val pan: FloatArray)
