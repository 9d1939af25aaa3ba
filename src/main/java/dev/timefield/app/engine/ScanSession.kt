package dev.timefield.app.engine

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The command/snapshot wrapper around [ScanEngine].
 *   - **Commands in** ([submit]): callers append a [ScanCommand]; it is applied at the top of the
 *     next [onFrame] call, before [ScanEngine.advance].
 *   - **Anchor swap**: consecutive `SetOriginLine` commands collapse to one latest-wins anchor
 *     write, applied before the next other command or, at the end of the batch, before `advance`.
 *   - **Frame in** ([onFrame]): advance, then publish a [UiSnapshot]. The frame timestamp is passed
 *     in by the caller.
 *   - **Snapshot out** ([snapshots]): state flow of the latest [UiSnapshot].
 */
class ScanSession(
    config: ScanConfig,
    motionSink: DeviceMotionSink = DeviceMotionSink.None,
    lfoSink: LineLfoConfigSink = LineLfoConfigSink.None,
) : ScanController {

    private val engine = ScanEngine(config, motionSink, lfoSink)

    // Commands may arrive from any thread; onFrame drains them before advancing.
    private val commands = ConcurrentLinkedQueue<ScanCommand>()

    /**
     * Must stay below `engine`: idleSnapshot() reads the engine during construction, and
     * properties initialise in declaration order.
     */
    private val _snapshots = MutableStateFlow(idleSnapshot())
    override val snapshots: StateFlow<UiSnapshot> = _snapshots.asStateFlow()

    // ScanController — enqueue only; never touches the engine directly.
    override fun submit(command: ScanCommand) {
        // Non-blocking and unbounded. Commands are drained in FIFO order on the next onFrame.
        commands.add(command)
    }

    /** Install/replace the source of the device-motion input. */
    fun setDeviceMotionSink(sink: DeviceMotionSink) {
        // Not queued: the sink is swapped at once on the calling thread, unlike submitted
        // commands.
        engine.deviceMotionSink = sink
    }

    /**
     * Drive one render cycle, then publish a snapshot.
     */
    fun onFrame(frameTimestampNanos: Long): RenderSnapshot {
        // Drain queued commands first, coalescing consecutive SetOriginLine commands into one pending
        // anchor write. It is applied before the next other command or, at the end, before advance().
        var pendingAnchor: ScanLine? = null
        while (true) {
            // poll() returns null once the queue is empty, which ends the drain. Commands added
            // during the drain are picked up in the same frame.
            when (val command = commands.poll() ?: break) {
                is ScanCommand.SetOriginLine -> pendingAnchor = command.line
                else -> {
                    // Flushing here keeps anchor writes ordered relative to other commands. Only
                    // back-to-back anchors are collapsed. Example: Origin(A), Origin(B), Start,
                    // Origin(C) gives originLine=B, then start(), then originLine=C, then advance.
                    pendingAnchor?.let { engine.setOriginLine(it); pendingAnchor = null }
                    when (command) {
                        ScanCommand.Start -> engine.start()
                        ScanCommand.Reset -> engine.reset()
                        ScanCommand.Stop -> engine.stop()
                        ScanCommand.TogglePause -> engine.togglePause()
                        is ScanCommand.SetSourceMode -> engine.sourceMode = command.mode
                        is ScanCommand.SetFrontSpeeds -> engine.setFrontSpeeds(command.speedsNormPerSec)
                        is ScanCommand.SetSlitWidth -> engine.setSlitWidth(command.width)
                        is ScanCommand.SetSlitSoftness -> engine.setSlitSoftness(command.value)
                        is ScanCommand.SetScanMode -> engine.scanMode = command.mode
                        is ScanCommand.SetCompletionPolicy -> engine.setCompletionPolicy(command.policy)
                        is ScanCommand.SetRotationContinuity -> engine.setRotationContinuity(command.mode)
                        is ScanCommand.SetCompositeMode -> engine.setCompositeMode(command.mode)
                        is ScanCommand.SetOpacity -> engine.setOpacity(command.opacity)
                        is ScanCommand.SetSmoothing -> engine.setSmoothing(command.enabled)
                        is ScanCommand.SetContinuous -> engine.continuous = command.continuous
                        is ScanCommand.SetSlitShapeKind -> engine.setSlitShapeKind(command.waveform)
                        is ScanCommand.SetShapeDepth -> engine.setShapeDepth(command.depth)
                        is ScanCommand.SetShapeSpatialFreq -> engine.setShapeSpatialFreq(command.spatialFreq)
                        is ScanCommand.SetWaveSpeed -> engine.setWaveSpeed(command.cyclesPerSec)
                        is ScanCommand.SetShapeEnvFalloff -> engine.setShapeEnvFalloff(command.envFalloff)
                        is ScanCommand.SetMirrored -> engine.setMirrored(command.mirrored)
                        is ScanCommand.SetBreatheRate -> engine.setBreatheRate(command.cyclesPerSec)
                        is ScanCommand.SetMotionSmoothing -> engine.setPoseSmoothing(command.amount)
                        is ScanCommand.SetOriginLine -> Unit    // unreachable (handled in the drain loop)
                    }
                }
            }
        }
        // Trailing anchors still land before advance, so this frame already uses the latest line.
        pendingAnchor?.let { engine.setOriginLine(it) }

        val rs = engine.advance(frameTimestampNanos)
        // Progress is the slowest front's. minOf throws on an empty list, so fronts must be
        // non-empty whenever status is not IDLE.
        val slowestProgress = if (rs.status == ScanStatus.IDLE) 0f else rs.fronts.minOf { it.progress }
        _snapshots.value = UiSnapshot(
            status = rs.status,
            progress = slowestProgress,
            line = rs.line,
            frontS = rs.fronts.map { it.currS },
            scanMode = engine.scanMode,
            sourceMode = engine.sourceMode,
            elapsedNanos = engine.elapsedNanos,
            continuous = engine.continuous,
            shape = rs.currShape,
            sourceOffsetS = rs.sourceOffsetS,
            slitWidth = rs.slitWidth,
        )
        // The caller gets the raw render state. Observers see only the condensed UiSnapshot.
        return rs
    }

    /**
     * Reset transport state after a canvas invalidation and republish the idle snapshot.
     * Does nothing while idle.
     */
    fun onCanvasInvalidated() {
        // Already idle: skip the reset and leave the published snapshot as it is.
        if (engine.status == ScanStatus.IDLE) return
        // This runs immediately on the caller's thread, bypassing the queue. Commands still queued
        // apply on the next onFrame, after this reset.
        engine.reset()
        _snapshots.value = idleSnapshot()
    }

    /**
     * Frame-zero view: progress 0, every front at 0, elapsed 0. Shape and modes are taken from the
     * engine's current settings.
     */
    private fun idleSnapshot() = UiSnapshot(
        status = ScanStatus.IDLE,
        progress = 0f,
        line = engine.line,
        frontS = List(engine.frontCount) { 0f },
        scanMode = engine.scanMode,
        sourceMode = engine.sourceMode,
        elapsedNanos = 0L,
        continuous = engine.continuous,
        shape = engine.currentShape,
    )
}
