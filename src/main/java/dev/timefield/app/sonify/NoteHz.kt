package dev.timefield.app.sonify

import kotlin.math.pow

/**
 * Pure note helpers.
 * Letter+octave → MIDI (`MIDI = (octave + 1) * 12 + letterSemitones + accidental`,
 * C4 = 60, A4 = 69 = 440 Hz), `Hz = 440 * 2^((MIDI - 69) / 12)`.
 */
object NoteHz {

    private val LETTER = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)

    /** MIDI number for a note name like "C4", "A#3", "Bb2". Throws on parse failure. */
    fun noteNameToMidi(name: String): Int {
        val s = name.trim()
        require(s.isNotEmpty()) { "empty note name" }
        // Only the letter is uppercased, so "bb3" parses as B-flat 3. Only a lowercase 'b' after
        // the letter counts as a flat.
        val letter = s[0].uppercaseChar()
        val base = LETTER[letter] ?: error("bad note letter in '$name'")
        var i = 1
        var accidental = 0
        // Accidentals stack: "Bbb3" gives -2 and "C##4" gives +2.
        while (i < s.length && (s[i] == '#' || s[i] == 'b')) {
            accidental += if (s[i] == '#') 1 else -1
            i++
        }
        // Negative octaves parse, so "C-1" gives MIDI 0.
        val octave = s.substring(i).toIntOrNull() ?: error("bad octave in '$name'")
        return (octave + 1) * 12 + base + accidental
    }

    /** Equal-temperament frequency (Hz) for a MIDI number, A4 = MIDI 69 = 440 Hz. */
    fun midiToHz(midi: Int): Float = 2f.pow((midi - 69) / 12f) * 440f

    /** Frequency for a note name — [noteNameToMidi] then [midiToHz]. */
    fun noteNameToHz(name: String): Float = midiToHz(noteNameToMidi(name))

    /**
     * Only sharp spellings are produced, so "Bb2" converts back as "A#2".
     */
    fun midiToNoteName(midi: Int): String {
        val names = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        // floorDiv and floorMod keep negative MIDI numbers consistent: -1 gives "B-2".
        val octave = Math.floorDiv(midi, 12) - 1
        return names[Math.floorMod(midi, 12)] + octave
    }
}
