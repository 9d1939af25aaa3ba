package dev.timefield.app.engine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The pure state machine. No Android, no sensors, no GPU — so it is unit-testable and reusable.
 *
 * Responsibilities per frame:
 *   * smooth/interpolate the origin line's pose from the injected [deviceMotionSink];
 *   * advance the fronts and run the current [CompletionPolicy] when all fronts finish.
 */
class ScanEngine(
    val config: ScanConfig,
    motionSink: DeviceMotionSink = DeviceMotionSink.None,
    lfoSink: LineLfoConfigSink = LineLfoConfigSink.None,
) {
    var line: ScanLine = config.line
        private set
    private val poseFilter = LinePoseFilter(config.line)
    /**
     * Mutable because dual-sided mode replaces front 0 in place.
     */
    private var frontStates: MutableList<FrontState> = config.fronts.map { FrontState(it) }.toMutableList()

    // slit width, plus an optional time-based ramp: with smoothing off setSlitWidth sets it directly;
    // with it on the width glides toward the latest target over a short fixed duration.
    private var slitWidth: Float = config.slitWidth
    // edge softness, clamped to 0..1.
    private var slitSoftness: Float = config.slitSoftness.coerceIn(0f, 1f)
    private var slitRampFrom = 0f
    private var slitRampTarget = 0f
    private var slitRampStartNanos = 0L
    private var slitRamping = false

    /**
     * Read only on completion in non-dual modes, so a change applies at the next completion.
     */
    private var completionPolicy: CompletionPolicy = config.completionPolicy
    /**
     * Set on the first REVERSE flip so later completions do not flip again.
     */
    private var reversePhase = false
    var status: ScanStatus = ScanStatus.IDLE
        private set
    var elapsedNanos = 0L
        private set
    private var clearPending = false

    /** The dual-sided state machine; it runs only in [ScanMode.DUAL_SIDED]. */
    private var dualSide = 1f   // side of the line the single front currently sweeps
    private var dualDidAlternate = false  // one reversal before a non-continuous run finishes

    // optional slit shape, seeded from the config so it can be changed live.
    private var shapeKind: Waveform? = (config.shape as? SlitShape.Wave)?.waveform
    private var shapeDepth = (config.shape as? SlitShape.Wave)?.depth ?: DEFAULT_SHAPE_DEPTH
    private var shapeSpatialFreq = (config.shape as? SlitShape.Wave)?.spatialFreq ?: DEFAULT_SHAPE_FREQ
    // wave speed in cycles per second; starts at 0.
    private var waveSpeed = 0f
    // The shape's phase is accumulated ACROSS segments (phaseAtSegmentStart +
    // waveSpeed × (now − segStart)) so retargeting the speed (setWaveSpeed) does NOT discontinuously jump
    // the weave.
    private var envFalloff = (config.shape as? SlitShape.Wave)?.envFalloff ?: 0f       // envelope falloff, 0..1
    private var mirrored = (config.shape as? SlitShape.Wave)?.mirrored ?: false
    private var phaseAtSegmentStart = (config.shape as? SlitShape.Wave)?.phase ?: 0f   // wave phase at phaseSegmentStartNanos
    private var phaseSegmentStartNanos = 0L  // elapsedNanos when the current wave-speed segment began
    // breathe has its own rate and phase segment, passed to the shape separately from the wave phase.
    private var breathePhaseAtSegmentStart = 0f
    private var breathePhaseSegmentStartNanos = 0L
    private var breatheRate = 0f      // cycles per second
    /**
     * Becomes the next snapshot's shapePrev.
     */
    private var lastShape: SlitShape = config.shape // shape emitted on the previous frame
    /** How rotations of the origin line are absorbed (see [RotationContinuity]). */
    private var rotationContinuity: RotationContinuity = config.rotationContinuity

    private val clock = ScanClock()

    /** Injectable so tests do not need the sensor boundary. */
    @Volatile
    var deviceMotionSink: DeviceMotionSink = motionSink

    /** Latest device-motion snapshot read this frame. */
    var lastMotion: DeviceMotionSnapshot = DeviceMotionSnapshot.ZERO
        private set

    private var pendingWedge: WedgeDescriptor? = null  // set by applyPose on a rotation; consumed by the next advance()

    // The injected LFO config source, read fresh each frame like [deviceMotionSink].
    @Volatile
    var lineLfoSink: LineLfoConfigSink = lfoSink
    /** Latest line-LFO config read this frame (mirrors [lastMotion]). */
    var lastLineLfo: LineLfoConfig = LineLfoConfig.OFF
        private set

    /** How the sweep fronts are laid out (see [ScanMode]). */
    var scanMode: ScanMode = when {
        // The config never yields DUAL_SIDED. One front means CLASSIC, and a first front bound for
        // the origin means INWARD.
        config.fronts.size <= 1 -> ScanMode.CLASSIC
        config.fronts.first().travelTarget == TravelTarget.ORIGIN -> ScanMode.INWARD
        else -> ScanMode.OUTWARD
    }
        set(mode) {
            if (mode == field) return
            // switching into or out of INWARD rebuilds the fronts at their anchors; other switches
            // reuse existing fronts by home direction.
            val rebuild = mode == ScanMode.INWARD || field == ScanMode.INWARD
            field = mode
            val old = frontStates
            // This assumes at least one front exists.
            val prevSpeed = old.first().speedNormPerSec

            // speed of the old front heading in [dir], or the fallback when there is none.
            fun speedFor(old: List<FrontState>, fallbackSpeed: Float, dir: Float): Float =
                old.firstOrNull { it.homeDirection == dir }?.speedNormPerSec ?: fallbackSpeed

            // a new front for [spec], placed at its anchor at the current elapsed time.
            fun spawn(spec: FrontSpec): FrontState =
                FrontState(spec).apply { beginSegment(elapsedNanos, computeInitialS(this)) }

            // entering DUAL_SIDED restarts the side alternation
            if (mode == ScanMode.DUAL_SIDED) { dualSide = 1f; dualDidAlternate = false }
            val specs: List<FrontSpec> = when (mode) {
                ScanMode.CLASSIC -> listOf(FrontSpec(+1f, speedFor(old, prevSpeed, +1f)))
                ScanMode.OUTWARD -> listOf(
                    FrontSpec(-1f, speedFor(old, prevSpeed, -1f)),
                    FrontSpec(+1f, speedFor(old, prevSpeed, +1f)),
                )
                ScanMode.INWARD -> listOf(
                    FrontSpec(+1f, speedFor(old, prevSpeed, +1f), TravelTarget.ORIGIN, StartAnchor.FAR_BOUNDARY),
                    FrontSpec(-1f, speedFor(old, prevSpeed, -1f), TravelTarget.ORIGIN, StartAnchor.FAR_BOUNDARY),
                )
                ScanMode.DUAL_SIDED -> listOf(dualFrontSpec(+1f, speedFor(old, prevSpeed, +1f)))
            }
            frontStates = specs.map { spec ->
                if (rebuild) spawn(spec) else (old.firstOrNull { it.homeDirection == spec.direction } ?: spawn(spec))
            }.toMutableList()
        }

    fun setSmoothing(enabled: Boolean) {
        smoothing = enabled
        if (!enabled) snapRampsToTarget() // turning off snaps any in-flight ramp to its target.
    }

    /** Sets the pose low-pass time constant from [amount] (see [LinePoseFilter.tauForAmount]); 0 = off. */
    fun setPoseSmoothing(amount: Float) {
        val tau = LinePoseFilter.tauForAmount(amount)
        // Turning easing OFF mid-glide snaps the pose to its commanded target, like turning the
        // slider smoothing off snaps its ramps (setSmoothing above).
        if (tau <= 0f && status == ScanStatus.RUNNING && !poseFilter.converged) {
            applyPose(poseFilter.target, suppressWedge = true)
            poseFilter.sync(poseFilter.target)
        }
        // The time constant is set after any snap, so the snap still sees the old filter state.
        poseFilter.tauSeconds = tau
    }

    // Continuous runs treat every front as unbounded, except in dual-sided mode (see [effectiveTarget]).
    var continuous: Boolean = config.continuous
    private var smoothing = false

    var sourceMode: SourceMode = config.sourceMode
    private var compositeMode: CompositeMode = CompositeMode.REPLACE
    private var opacity: Float = 1f

    /**
     * Example: 100 ms into the 200 ms ramp gives t = 0.5, clamped to 0..1.
     */
    private fun rampT(startNanos: Long): Float =
        ((elapsedNanos - startNanos) / RAMP_NANOS.toDouble()).coerceIn(0.0, 1.0).toFloat()

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Advances the slit-width ramp; a no-op unless a width change is in flight. */
    private fun slewSlitWidth() {
        if (!slitRamping) return
        val t = rampT(slitRampStartNanos)
        slitWidth = if (t >= 1f) slitRampTarget else lerp(slitRampFrom, slitRampTarget, t)
        if (t >= 1f) slitRamping = false
    }

    /** Advances each front's speed ramp, re-anchoring its segment so the span already swept is unaffected. */
    private fun slewSpeeds() {
        for (front in frontStates) {
            if (!front.ramping) continue
            val t = rampT(front.rampStartNanos)
            front.speedNormPerSec = if (t >= 1f) front.rampTargetSpeed
                else lerp(front.rampFromSpeed, front.rampTargetSpeed, t)
            // Re-anchoring at lastWrittenS applies the new speed only from this instant.
            front.beginSegment(elapsedNanos) // keeps lastWrittenS, moves at the current effective speed
            if (t >= 1f) front.ramping = false
        }
    }

    /** Accumulated wave phase at [elapsed]: a speed retarget keeps it continuous (see the field comment). */
    private fun phaseAt(elapsed: Long): Float =
        phaseAtSegmentStart + waveSpeed * ((elapsed - phaseSegmentStartNanos) / 1e9).toFloat()

    /** Rolls the phase over to [elapsed] so a following parameter change applies only from this instant. */
    private fun beginPhaseSegment(elapsed: Long) {
        // phaseAt must be read before the start time moves. Example: a phase of 0.25 at 2
        // cycles/s, 0.5 s later, becomes 1.25.
        phaseAtSegmentStart = phaseAt(elapsed)
        phaseSegmentStartNanos = elapsed
    }

    /** Accumulated breathe phase at [elapsed] — same segment device as [phaseAt]. */
    private fun breathePhaseAt(elapsed: Long): Float =
        breathePhaseAtSegmentStart + breatheRate * ((elapsed - breathePhaseSegmentStartNanos) / 1e9).toFloat()

    private fun beginBreathePhaseSegment(elapsed: Long) {
        breathePhaseAtSegmentStart = breathePhaseAt(elapsed)
        breathePhaseSegmentStartNanos = elapsed
    }

    // center and half-span (in line parameter t) of the line's crossing of the unit square;
    // a line that misses the square gets a fixed centered default.
    private fun clipCarrierSpan(l: ScanLine): Pair<Float, Float> {
        // The line is clipped against the unit square. Example: t0 = -0.3 and t1 = 0.9 give a
        // center of 0.3 and a half-span of 0.6.
        LineClip.clipInterval(l.origin, l.tangent, 0f, 0f, 1f, 1f)?.let { (t0, t1) ->
            val c = (t0 + t1) / 2f
            return c to maxOf(0.5f * (t1 - t0), MIN_HALF_SPAN)
        }
        return 0.5f to 0.5f
    }

    /**
     * Builds the slit shape for [phase] and [breathePhase]. With no shape kind, a non-zero [jiggleBias]
     * still yields a zero-depth sine wave that carries the bias.
     */
    private fun shapeAt(phase: Float, breathePhase: Float, jiggleBias: Float = 0f): SlitShape {
        val kind = shapeKind
        if (kind == null && jiggleBias == 0f) return SlitShape.None
        val (center, halfSpan) = clipCarrierSpan(line)
        // With no kind, the depth is 0, so the sine carries only the jiggle bias.
        return SlitShape.Wave(kind ?: Waveform.SINE, if (kind != null) shapeDepth else 0f, shapeSpatialFreq, phase, envFalloff, mirrored, breathePhase, center, halfSpan, jiggleBias)
    }

    /** The jiggle's own phase at [elapsed]: a fixed [JIGGLE_HZ] Hz, deterministic. */
    private fun jigglePhaseAt(elapsed: Long): Float = (elapsed / 1e9).toFloat() * JIGGLE_HZ

    /** True while a slit shape or the jiggle is active. */
    private val shapeActive: Boolean
        get() = shapeKind != null || jiggleActiveLastFrame

    // whether the jiggle was active on the last advance.
    private var jiggleActiveLastFrame = false

    /** Largest displacement of the current shape at phase 0; widens the boundary stop. */
    private fun shapeMaxDisplacement(): Float = shapeAt(0f, 0f).maxAbsDisplacement()

    private fun resetShapePhase() {
        phaseAtSegmentStart = 0f
        phaseSegmentStartNanos = 0L
        breathePhaseAtSegmentStart = 0f
        breathePhaseSegmentStartNanos = 0L
        // The previous shape is reset to phase zero, so the first frame's shapePrev is not left
        // over from an earlier run.
        lastShape = shapeAt(0f, 0f)
    }

    /**
     * Each setter rolls the phase segment before changing its value, so the old value governs time
     * already elapsed.
     */
    fun setSlitShapeKind(waveform: Waveform?) { beginPhaseSegment(elapsedNanos); shapeKind = waveform }
    fun setShapeDepth(depth: Float) { beginPhaseSegment(elapsedNanos); shapeDepth = depth }
    fun setShapeSpatialFreq(spatialFreq: Float) { beginPhaseSegment(elapsedNanos); shapeSpatialFreq = spatialFreq }
    fun setWaveSpeed(cyclesPerSec: Float) { beginPhaseSegment(elapsedNanos); waveSpeed = cyclesPerSec }
    fun setShapeEnvFalloff(envFalloff: Float) { beginPhaseSegment(elapsedNanos); this.envFalloff = envFalloff.coerceIn(0f, 1f) }
    fun setMirrored(mirrored: Boolean) { beginPhaseSegment(elapsedNanos); this.mirrored = mirrored }
    /** Breathe rolls its own phase segment, like wave speed. */
    fun setBreatheRate(cyclesPerSec: Float) { beginBreathePhaseSegment(elapsedNanos); breatheRate = cyclesPerSec }
    /** How future rotations are absorbed (see [RotationContinuity]); no frame effect itself. */
    fun setRotationContinuity(m: RotationContinuity) { rotationContinuity = m }
    /** Passed through to the render snapshot. */
    fun setCompositeMode(m: CompositeMode) { compositeMode = m }
    fun setOpacity(value: Float) { opacity = value.coerceIn(0f, 1f) }

    /** The number of fronts currently sweeping (1..2). */
    val frontCount: Int
        get() = frontStates.size

    /** The slit shape at the current elapsed time, without jiggle. */
    val currentShape: SlitShape
        get() = shapeAt(phaseAt(elapsedNanos), breathePhaseAt(elapsedNanos))

    /** The front's travel target for this run: continuous makes every front unbounded, except in dual-sided mode. */
    private fun effectiveTarget(f: FrontState): TravelTarget =
        if (continuous && scanMode != ScanMode.DUAL_SIDED) TravelTarget.UNBOUNDED else f.travelTarget

    /** A dual-sided front: starts on the line and sweeps to the boundary on side [direction]. */
    private fun dualFrontSpec(direction: Float, speedNormPerSec: Float): FrontSpec =
        FrontSpec(direction, speedNormPerSec, TravelTarget.BOUNDARY, StartAnchor.LINE)

    /** Rebuilds front 0 to sweep from the line toward side [side], preserving its speed. */
    private fun installDualFront(side: Float, atElapsed: Long) {
        val prev = frontStates[0].speedNormPerSec
        val spec = dualFrontSpec(side, prev)
        frontStates[0] = FrontState(spec).apply { resetTo(computeInitialS(this), atElapsed) }
    }

    private fun computeInitialS(f: FrontState): Float = when (f.homeAnchor) {
        StartAnchor.LINE -> 0f
        // Example: with homeDirection +1, the front starts at -boundaryS on the minus side and
        // travels toward the line.
        StartAnchor.FAR_BOUNDARY -> -f.homeDirection * ScanGeometry.boundaryS(line, -f.homeDirection)
    }

    // --- controls ----------------------------------------------------------
    fun start() {
        // A running or paused engine ignores start. Only IDLE or DONE begins a new run.
        if (status == ScanStatus.RUNNING || status == ScanStatus.PAUSED) return
        elapsedNanos = 0L
        reversePhase = false
        pendingWedge = null  // a pending wedge must not survive a restart

        // snap any slit/speed ramp to its target so a fresh run starts at the committed values.
        if (slitRamping) { slitWidth = slitRampTarget; slitRamping = false }
        // No re-anchoring is needed here because every front is reset on the next line.
        for (f in frontStates) { if (f.ramping) { f.speedNormPerSec = f.rampTargetSpeed; f.ramping = false } }

        for (front in frontStates) front.resetTo(computeInitialS(front))
        resetDualSided()
        resetShapePhase()
        // Syncing the filter to the current line stops easing from gliding out of a stale pose.
        poseFilter.sync(line)
        clock.reset()
        clearPending = true
        status = ScanStatus.RUNNING
    }

    /** Re-seeds the dual-sided state machine so a fresh run starts on the + side. */
    private fun resetDualSided() {
        if (scanMode != ScanMode.DUAL_SIDED) return
        dualSide = +1f
        dualDidAlternate = false
        // The dual front is installed at elapsed 0 on the + side.
        installDualFront(+1f, 0L)
    }

    // A running engine with pose easing only retargets the filter; otherwise the line is applied at
    // once and the filter synced to it.
    fun setOriginLine(newLine: ScanLine) {
        // Retargeting only on a real change avoids restarting a glide that is already in flight.
        if (status == ScanStatus.RUNNING && poseFilter.tauSeconds > 0f) {
            if (newLine != poseFilter.target) poseFilter.retarget(newLine)
            return
        }
        applyPose(newLine)
        poseFilter.sync(newLine)
    }

    /**
     * Applies a new line pose, re-expressing each front's position on it. On a rotation under
     * WEDGE_FILL, with every front boundary-bound and no shape active, it records a [WedgeDescriptor]
     * for the next snapshot; only one is held at a time.
     *
     * [suppressWedge]: skip the wedge request for this pose change.
     */
    private fun applyPose(newLine: ScanLine, suppressWedge: Boolean = false) {
        // An identical pose returns early, so fronts keep their current segments.
        if (newLine == line) return
        if (status == ScanStatus.RUNNING || status == ScanStatus.PAUSED) {
            val rotation = newLine.tangent != line.tangent  // exact compare, no epsilon
            // Only the first rotation between snapshots records a wedge, so the wedge keeps the
            // line as it was before that first rotation.
            if (!suppressWedge && rotation && rotationContinuity == RotationContinuity.WEDGE_FILL && pendingWedge == null
                && frontStates.all { effectiveTarget(it) == TravelTarget.BOUNDARY } && !shapeActive) {
                // one entry per front, in front order
                pendingWedge = WedgeDescriptor(line, frontStates.map { it.lastWrittenS })
            }
            for (f in frontStates) {
                // Boundary-bound fronts with no active shape use the rotated re-expression unless
                // the mode is REWRITE. All others map their position straight onto the new line.
                val newS = if (rotation && rotationContinuity != RotationContinuity.REWRITE
                    && effectiveTarget(f) == TravelTarget.BOUNDARY && !shapeActive)
                    ScanGeometry.reexpressSRotated(f.lastWrittenS, line, newLine, f.direction)
                else
                    ScanGeometry.reexpressS(f.lastWrittenS, line, newLine)
                // Re-anchoring at the new position means the next advance continues from there
                // with no jump.
                f.beginSegment(elapsedNanos, newS)
            }
        }
        // The line is replaced last because re-expressing the fronts needs the old pose.
        line = newLine
    }

    /**
     * Live-retunes each front's speed, index-aligned with the fronts; missing entries, non-positive
     * and unchanged values leave the front untouched. With smoothing on while running, the new value
     * becomes the ramp target, eased from the current effective speed; otherwise it applies at once.
     * A speed change never rewrites the span already swept.
     */
    fun setFrontSpeeds(speedsNormPerSec: List<Float>) {
        for ((i, f) in frontStates.withIndex()) {
            // A shorter list leaves the remaining fronts unchanged.
            val committed = speedsNormPerSec.getOrNull(i) ?: continue
            // Comparing against the ramp target means repeating the same commit does not restart
            // the ramp.
            val target = if (f.ramping) f.rampTargetSpeed else f.speedNormPerSec
            if (committed <= 0f || committed == target) continue // no-op commits don't churn the ramp
            if (smoothing && status == ScanStatus.RUNNING) {
                // Easing starts from the current effective speed, so a mid-ramp retarget has no
                // step.
                f.rampFromSpeed = f.speedNormPerSec // effective, whether mid-ramp or settled
                f.rampTargetSpeed = committed
                f.rampStartNanos = elapsedNanos
                f.ramping = true
            } else {
                f.speedNormPerSec = committed
                // Re-anchoring means the new speed applies only from now, and the swept span keeps
                // its old speed.
                f.beginSegment(elapsedNanos)
            }
        }
    }

    /**
     * Live-set the slit width; [width] must be positive. Smoothing off sets it directly and any
     * in-flight ramp stops. Smoothing on while running starts a ramp from the current effective width
     * toward [width], finishing in [RAMP_NANOS]; a repeat call mid-ramp retargets it.
     */
    fun setSlitWidth(width: Float) {
        // A non-positive width throws IllegalArgumentException.
        require(width > 0f) { "slitWidth must be positive" }
        val current = if (slitRamping) slitRampTarget else slitWidth
        if (width == current) return
        if (smoothing && status == ScanStatus.RUNNING) {
            // Easing starts from the current effective width, so a mid-ramp retarget does not
            // jump.
            slitRampFrom = slitWidth // effective
            slitRampTarget = width
            slitRampStartNanos = elapsedNanos
            slitRamping = true
        } else {
            slitWidth = width
            slitRamping = false
        }
    }

    /** Sets the edge softness, clamped to 0..1; applies at once, no ramp. */
    fun setSlitSoftness(value: Float) { slitSoftness = value.coerceIn(0f, 1f) }

    // leaving REVERSE clears its one-shot flag.
    fun setCompletionPolicy(p: CompletionPolicy) {
        completionPolicy = p
        // Only REVERSE uses reversePhase. Any other policy clears it, so a later REVERSE flips
        // once again.
        if (p != CompletionPolicy.REVERSE) reversePhase = false
    }

    fun stop() {
        // Stop finishes in-flight ramps and marks every front done, leaving the sweep where it
        // stopped.
        if (status == ScanStatus.RUNNING || status == ScanStatus.PAUSED) { snapRampsToTarget(); for (f in frontStates) f.done = true; status = ScanStatus.DONE }
    }
    fun pause() { if (status == ScanStatus.RUNNING) status = ScanStatus.PAUSED }
    fun resume() { if (status == ScanStatus.PAUSED) status = ScanStatus.RUNNING }
    fun togglePause() { when (status) { ScanStatus.RUNNING -> pause(); ScanStatus.PAUSED -> resume(); else -> {} } }

    fun reset() {
        // Unlike start, reset works from any status and leaves the engine IDLE.
        status = ScanStatus.IDLE
        elapsedNanos = 0L
        reversePhase = false
        pendingWedge = null  // a pending wedge must not survive a reset
        // snap ramps to their committed values, as in [start].
        if (slitRamping) { slitWidth = slitRampTarget; slitRamping = false }
        for (f in frontStates) { if (f.ramping) { f.speedNormPerSec = f.rampTargetSpeed; f.ramping = false } }
        for (f in frontStates) f.resetTo(computeInitialS(f))
        resetDualSided()
        resetShapePhase()
        poseFilter.sync(line)
        clock.reset()
        clearPending = true
    }

    /** Snaps any in-flight slider ramp to its target. */
    private fun snapRampsToTarget() {
        if (slitRamping) { slitWidth = slitRampTarget; slitRamping = false }
        for (f in frontStates) if (f.ramping) {
            f.speedNormPerSec = f.rampTargetSpeed
            f.ramping = false
            // Unlike start and reset, the fronts keep their positions here, so they are
            // re-anchored at the snapped speed.
            f.beginSegment(elapsedNanos)
        }
    }

    /** Progress 0..1 of a front toward its target; done fronts report 1, unbounded fronts 0. */
    private fun frontProgress(f: FrontState, s: Float, boundaryS: Float): Float = when {
        // Boundary progress divides by boundaryS without the shape reach, so it clamps to 1 before
        // the front is done.
        f.done -> 1f
        effectiveTarget(f) == TravelTarget.UNBOUNDED -> 0f
        // Example: a segment started at -0.8 and now at -0.2 reports 0.75. The 1e-6 floor avoids
        // dividing by zero when the segment starts on the line.
        f.travelTarget == TravelTarget.ORIGIN -> (1f - abs(s) / max(abs(f.segmentStartS), 1e-6f)).coerceIn(0f, 1f)
        else -> (f.direction * s / max(boundaryS, 1e-6f)).coerceIn(0f, 1f)
    }

    /** One clock tick → one immutable snapshot for the renderer. */
    fun advance(frameTimestampNanos: Long): RenderSnapshot {
        val snapshot = deviceMotionSink.current()
        lastMotion = snapshot
        val lfo = lineLfoSink.current()
        lastLineLfo = lfo
        // The clock is ticked every frame, including paused ones.
        val dt = clock.onFrame(frameTimestampNanos)

        // Line pose: ease toward the commanded target and compose device motion and the line LFO onto
        // it, before advancing the fronts. The frame after motion or the LFO stops still runs once more,
        // handing the line back to the unmodulated target.
        val poseEasing = poseFilter.tauSeconds > 0f && !poseFilter.converged
        // Exact zero compare: any residual tilt or angle keeps the pose path live.
        val motionLive = !(snapshot.moveTilt.x == 0f && snapshot.moveTilt.y == 0f && snapshot.moveAngleDelta == 0f)
        val lfoLive = lfo.active
        val moveActive = motionLive || lastMotionLive
        val lfoTrailing = lfoLive || lastLfoLive
        if (status == ScanStatus.RUNNING && (poseEasing || moveActive || lfoTrailing)) {
            // With easing converged or off, the commanded target is used directly.
            val targetPose = if (poseEasing) poseFilter.step(dt / 1e9f) else poseFilter.target
            // the LFO clock is engine elapsed time (including this frame), so a fresh run starts in phase.
            val lfoSeconds = (elapsedNanos + dt) / 1e9f
            val driftOffset = LineLfo.driftOffset(lfo, lfoSeconds)
            val rotateOffset = LineLfo.rotateOffset(lfo, lfoSeconds)
            // The drift offset pushes along the line's normal on top of the device tilt.
            val swingTilt = if (driftOffset != 0f) snapshot.moveTilt.plus(targetPose.normal.times(driftOffset))
                else snapshot.moveTilt
            // This runs before the jiggle flag is refreshed below, so applyPose sees shapeActive
            // from the previous frame.
            applyPose(PoseCompose.compose(targetPose, swingTilt,
                snapshot.moveAngleDelta + rotateOffset))
        }
        // The trailing flags update only on running frames, so motion that stops during a pause
        // still gets its hand-back frame after resume.
        if (status == ScanStatus.RUNNING) { lastMotionLive = motionLive; lastLfoLive = lfoLive }

        // Elapsed time only grows while running, but the clock still consumes dt on paused frames,
        // so a pause never turns into a jump on resume.
        if (status == ScanStatus.RUNNING) elapsedNanos += dt
        // slit width slews per frame (no-op when not ramping); speed ramps wait until after this frame's
        // front advance.
        if (status == ScanStatus.RUNNING) slewSlitWidth()

        // sensor jiggle → a center bias on the shape: a fixed-frequency waver scaled by the amplitude.
        // Continuous runs force it off.
        val jiggleAmp = if (continuous) 0f else snapshot.jiggleAmplitude
        // The jiggle flag also widens the boundary stop and feeds shapeActive on the next pose
        // change.
        val jiggleActiveNow = jiggleAmp > 0f
        jiggleActiveLastFrame = jiggleActiveNow
        val jiggleBias = if (status == ScanStatus.RUNNING)
            // The bias is zero when not running, and its phase freezes with elapsedNanos.
            jiggleAmp * sin(2f * Math.PI.toFloat() * jigglePhaseAt(elapsedNanos)) else 0f

        // widen the boundary stop by the shape's largest displacement, plus the jiggle's reach.
        val shapeReach = shapeMaxDisplacement() + if (jiggleActiveNow) JIGGLE_A_MAX else 0f

        // advance the fronts (hold while paused so nothing moves).
        val fronts = frontStates.map { f ->
            val boundaryS = ScanGeometry.boundaryS(line, f.direction)
            val previousS = f.lastWrittenS
            val next = if (status == ScanStatus.RUNNING && !f.done) {
                val elapsed = (elapsedNanos - f.segmentStartElapsedNanos) / 1e9
                // Position comes from the segment start rather than per-frame increments, so
                // rounding never accumulates. Example: start 0.1, direction -1, speed 0.5/s, 0.4 s
                // in gives 0.1 - 0.2 = -0.1.
                val raw = f.segmentStartS + f.direction * (f.speedNormPerSec * elapsed).toFloat()
                when (effectiveTarget(f)) {
                    TravelTarget.UNBOUNDED -> raw // no boundary test
                    TravelTarget.BOUNDARY -> {
                        // The stop lies past the boundary by the shape and jiggle reach, so a
                        // displaced slit fully clears the edge. Example: boundary 0.7, shape reach
                        // 0.05, jiggle 0.05 gives a stop of 0.8.
                        val stop = boundaryS + shapeReach
                        val clamped = if (f.direction > 0f) min(raw, stop) else max(raw, -stop)
                        if (f.direction * clamped >= stop) f.done = true // next stays clamped to stop
                        clamped
                    }
                    TravelTarget.ORIGIN -> {
                        val clamped = if (f.direction > 0f) min(raw, 0f) else max(raw, 0f)
                        // An ORIGIN front starts on the far side (direction * s < 0) and is done
                        // once it reaches s = 0.
                        if (f.direction * clamped >= 0f) f.done = true // stops at the origin line
                        clamped
                    }
                }
            } else previousS

            // A paused or done front rewrites its previous position, so its swept span is empty.
            f.lastWrittenS = next
            FrontSweep(
                prevS = previousS,
                currS = next,
                direction = f.direction,
                progress = frontProgress(f, next, boundaryS),
                done = f.done,
            )
        }

        // completion: when every front reports done, apply the completion policy.
        //
        // DUAL_SIDED is the exception: the single front alternates between the sides of the line. A
        // non-continuous run finishes after one reversal; a continuous one keeps alternating.
        if (status == ScanStatus.RUNNING && frontStates.all { it.done }) {
            if (scanMode == ScanMode.DUAL_SIDED) {
                // The first completion flips the front to the other side. A non-continuous run
                // ends on the second, and a continuous run flips on every completion.
                if (!continuous && dualDidAlternate) status = ScanStatus.DONE
                else { dualDidAlternate = true; dualSide = -dualSide; installDualFront(dualSide, elapsedNanos) }
            } else when (completionPolicy) {
                CompletionPolicy.STOP -> status = ScanStatus.DONE
                CompletionPolicy.PING_PONG -> for (f in frontStates) f.flip(elapsedNanos)
                // Each front restarts at its anchor from the current elapsed time.
                CompletionPolicy.LOOP_REPEAT -> for (f in frontStates) f.resetTo(computeInitialS(f), elapsedNanos)
                CompletionPolicy.REVERSE -> if (!reversePhase) { reversePhase = true; for (f in frontStates) f.flip(elapsedNanos) } else status = ScanStatus.DONE // flips once, then ends
            }
        }

        // glide speeds toward the committed target after this frame's advance, so the span just swept
        // keeps its old effective speed.
        if (status == ScanStatus.RUNNING) slewSpeeds()

        // evaluate the shape while running; otherwise hold the previous one.
        val prevShape = lastShape
        // While not running, the previous shape is repeated, so a paused frame shows no wave
        // motion.
        val shape = if (status == ScanStatus.RUNNING) {
            val p = phaseAt(elapsedNanos)
            shapeAt(p, breathePhaseAt(elapsedNanos), jiggleBias)
        } else prevShape
        lastShape = shape

        // The clear request is handed out on exactly one snapshot after start or reset.
        val clear = clearPending
        clearPending = false
        // a pending wedge is handed out exactly once.
        val wedge = pendingWedge
        // The wedge is cleared after being copied, so at most one snapshot carries it.
        pendingWedge = null
        return RenderSnapshot(
            line = line,
            fronts = fronts,
            scanMode = scanMode,
            sourceMode = sourceMode,
            sourceOffsetS = config.sourceOffsetS,
            slitWidth = slitWidth,
            slitSoftness = slitSoftness,
            clearCanvas = clear,
            status = status,
            done = status == ScanStatus.DONE,
            wedge = wedge,
            compositeMode = compositeMode,
            opacity = opacity,
            continuous = continuous,
            prevShape = prevShape,
            currShape = shape,
        )
    }

    /**
     * Consulted only on frames where status is RUNNING.
     */
    private var lastMotionLive = false // device motion was moving on the last running frame
    private var lastLfoLive = false // the line LFO was active on the last running frame

    companion object {
        /** slit-width and speed ramp duration when smoothing is on (~0.2 s). */
        const val RAMP_NANOS: Long = 200_000_000

        /** wave depth and spatial frequency used when the config has no wave shape. */
        const val DEFAULT_SHAPE_DEPTH = 0.05f
        const val DEFAULT_SHAPE_FREQ = 2f
        /** extra boundary reach while the jiggle is active. */
        const val JIGGLE_A_MAX = 0.05f
        /** jiggle frequency (Hz). */
        const val JIGGLE_HZ = 8f
        /** floor for the carrier half-span. */
        const val MIN_HALF_SPAN = 1e-4f
    }
}
