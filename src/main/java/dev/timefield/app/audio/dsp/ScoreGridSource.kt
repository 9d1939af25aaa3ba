package dev.timefield.app.audio.dsp

import dev.timefield.app.sonify.CellMapping
import dev.timefield.app.sonify.ScoreGrid
import dev.timefield.app.ui.ArpMode

/**
 * Renders a [ScoreGrid] at [columnsPerSecond] by pushing each column's per-row amplitude and pan
 * targets into a persistent [Sonifier] (or, in glide mode, a [GlideVoice]; with the arpeggiator on,
 * into an [ArpEngine] pool). Column changes land on exact sample boundaries whatever the block size.
 *
 * In finite mode [totalFrames] covers all columns of the grid, after which the source outputs
 * silence; in [continuous] mode the columns wrap around the grid indefinitely.
 */
class ScoreGridSource(
  private val grid: ScoreGrid,
  private val freqHz: FloatArray,
  sampleRate: Int,
  columnsPerSecond: Float,
  private val amplitudeCurve: CellMapping.AmplitudeCurve = CellMapping.AmplitudeCurve(),
  private val stereoWidth: Float = 0.6f,
  private val tiltDbPerOctave: Float = 3f,
  private val continuous: Boolean = false,
  tauSeconds: Float = 0.01f,
  masterGain: Float = 1f,
  maxBlockFrames: Int = 512,
  attackSeconds: Float = tauSeconds,
  releaseSeconds: Float = tauSeconds,
  toneCutoffHz: Float = Float.MAX_VALUE,
  private val maxVoices: Int = 0,
  private val voiceStickiness: Float = 0.15f,
  glideMs: Float = 0f,
  arpEnabled: Boolean = false,
  arpBpm: Float = 100f,
  arpStepsPerBeat: Int = 2,
  arpMode: ArpMode = ArpMode.UP,
  arpGateLength: Float = 0.6f,
) : AudioSource {
  init {
    require(freqHz.size == grid.rows) { "freqHz must be sized grid.rows=${grid.rows} (got ${freqHz.size})" }
    require(columnsPerSecond > 0f) { "columnsPerSecond must be positive (got $columnsPerSecond)" }
    require(maxBlockFrames > 0) { "maxBlockFrames must be positive (got $maxBlockFrames)" }
  }

  private val rows: Int = grid.rows
  private val columns: Int = grid.columns

  // Render position: [columnCounter] is the next column to push, [cursor] the next frame to render.
  private var columnCounter = 0L
  private var cursor = 0L
  /**
   * Samples per column, kept fractional: 48000 Hz at 7 columns per second is about 6857.14, so
   * column gaps come out as 6857 or 6858 frames.
   */
  private val hopSamplesDouble: Double = sampleRate.toDouble() / columnsPerSecond

  private val sonifier = Sonifier(freqHz, sampleRate, tauSeconds, masterGain, attackSeconds, releaseSeconds, toneCutoffHz)

  /** Monophonic glide renderer (maxVoices == 1, glideMs > 0 and no arp); null otherwise. */
  private val glideVoice: GlideVoice? = if (maxVoices == 1 && glideMs > 0f && !arpEnabled)
    GlideVoice(sampleRate, glideMs, tauSeconds, masterGain, attackSeconds, releaseSeconds, toneCutoffHz)
  else null

  private val ampTargets = FloatArray(rows)
  private val panTargets = FloatArray(rows)
  private val scratch = AudioBlock.allocate(maxBlockFrames)
  private val voiceSelected = FloatArray(rows)
  private val prevSelected = BooleanArray(rows)
  private val arp = if (arpEnabled) ArpEngine(rows, sampleRate, arpBpm, arpStepsPerBeat, arpMode, arpGateLength) else null
  private val arpAmp = FloatArray(rows)
  private val arpPan = FloatArray(rows)

  /** Total grid frames in the expanded render. */
  val totalFrames: Int = boundaryOf(columns.toLong()).toInt()

  private var lastFillGridFrames: Int = 0

  /** Grid frames rendered by the last [fill], excluding the silence padded in after exhaustion. */
  fun framesProducedInLastFill(): Int = lastFillGridFrames

  /** True once the finite grid has been rendered through. Always false in [continuous] mode. */
  var isExhausted: Boolean = false
    private set

  /** The first frame of grid column [col], rounded from the cumulative product so rounding error
   *  doesn't accumulate the way adding the hop would. */
  private fun boundaryOf(col: Long): Long = Math.round(col * hopSamplesDouble)

  override fun fill(block: AudioBlock) {
    val n = block.frames
    var produced = 0
    var gridFrames = 0
    while (produced < n) {
      val gridRemaining = if (continuous) Long.MAX_VALUE else totalFrames - cursor
      if (gridRemaining <= 0L) {
        isExhausted = true
        zero(block, produced, n - produced)
        break
      }
      // Push every column whose start boundary has been reached; in continuous mode the columns
      // wrap around the grid instead of running out.
      while (continuous || columnCounter < columns) {
        if (boundaryOf(columnCounter) > cursor) break
        // The modulo only matters in continuous mode; in finite mode columnCounter stays below
        // columns here.
        pushColumnTargets((columnCounter % columns).toInt())
        columnCounter++
      }
      val toBlockEnd = (n - produced).toLong()
      val toNextBoundary = boundaryOf(columnCounter) - cursor
      // seg is always positive: after the push loop the next boundary lies past cursor, and once
      // every column is pushed it equals totalFrames.
      val seg = minOf(toBlockEnd, toNextBoundary, gridRemaining).toInt()

      renderSegment(block, produced, seg)
      produced += seg
      gridFrames += seg
      cursor += seg
      // Set as soon as the last grid frame renders, so callers see it after this fill rather than
      // only on the next one.
      if (!continuous && cursor >= totalFrames) isExhausted = true
    }
    lastFillGridFrames = gridFrames
  }

  private fun renderSegment(dst: AudioBlock, offset: Int, seg: Int) {
    if (arp != null) {
      renderArpSegment(arp, dst, offset, seg)
      return
    }
    // Segments render through scratch, so fill expects block.frames no larger than maxBlockFrames.
    scratch.frames = seg
    if (glideVoice != null) glideVoice.fill(scratch) else sonifier.fill(scratch)
    System.arraycopy(scratch.left, 0, dst.left, offset, seg)
    System.arraycopy(scratch.right, 0, dst.right, offset, seg)
  }

  /** Step the arp across this segment: push its current step into the sonifier, render up to the
   *  next step boundary, repeat — so step onsets land on exact samples whatever the block size. */
  private fun renderArpSegment(engine: ArpEngine, dst: AudioBlock, offset: Int, seg: Int) {
    var done = 0
    while (done < seg) {
      // The current step is re-emitted and pushed on every pass, even partway through a step,
      // which also recomputes the sonifier's normalisation.
      engine.emit(arpAmp, arpPan)
      sonifier.pushColumn(arpAmp, arpPan)
      val n = minOf(seg - done, engine.samplesToNextBoundary())
      scratch.frames = n
      sonifier.fill(scratch)
      System.arraycopy(scratch.left, 0, dst.left, offset + done, n)
      System.arraycopy(scratch.right, 0, dst.right, offset + done, n)
      engine.advance(n)
      done += n
    }
  }

  private fun pushColumnTargets(col: Int) {
    val column = grid.cells[col]
    for (i in 0 until rows) {
      val cell = column[i]
      if (cell.inBounds) {
        val y = CellMapping.luminance(cell.r, cell.g, cell.b)
        // Stereo position is derived from the cell's colour.
        ampTargets[i] = CellMapping.shapeAmplitude(y, amplitudeCurve) * CellMapping.equalLoudnessTilt(i, rows, tiltDbPerOctave)
        panTargets[i] = CellMapping.pan(cell.r, cell.g, stereoWidth)
      } else {
        // Out-of-bounds cells are silent.
        ampTargets[i] = 0f
        panTargets[i] = 0f
      }
    }
    if (glideVoice != null) {
      // -1 means every target is zero or below; the glide voice then gets a silent target at 0 Hz.
      val idx = VoiceSelector.dominantRow(ampTargets)
      if (idx >= 0) glideVoice.pushTarget(freqHz[idx], ampTargets[idx], panTargets[idx])
      else glideVoice.pushTarget(0f, 0f, 0f)
    } else {
      // Reduce to the selected voices before pushing, so the sonifier's normalisation counts
      // only the selected rows, not the full column.
      VoiceSelector.reduce(ampTargets, voiceSelected, maxVoices, prevSelected, voiceStickiness)
      // With the arp on, the sonifier is fed only from renderArpSegment, never directly here.
      if (arp != null) arp.setPool(voiceSelected, panTargets)
      else sonifier.pushColumn(voiceSelected, panTargets)
    }
  }

  private fun zero(block: AudioBlock, offset: Int, count: Int) {
    for (i in offset until offset + count) { block.left[i] = 0f; block.right[i] = 0f }
  }
}
