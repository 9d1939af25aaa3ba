package dev.timefield.app.engine

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Consumes accelerometer samples and publishes a [DeviceMotionSnapshot]:
 *  - **Gravity tilt** (`moveTilt`): low-passed gravity's XY offset from a captured rest pose.
 *  - **Tilt angle** (`moveAngleDelta`): the signed angular displacement of the gravity vector from the
 *    captured rest pose, wrapped to the shortest arc — quiescent (delta 0) at rest.
 *  - **Jiggle amplitude** (`jiggleAmplitude`): `|a_lin|` (accel minus gravity) peak-held with fast
 *    attack / slow release, independent of absolute tilt.
 *
 * Flat (`|g_xy|` below deadzone) freezes the held move state — tilt vector and angle hold at the
 * last reading rather than decaying. Each effect is gated at publish time by its own toggle + gain:
 * a disabled effect publishes neutral while its sampler keeps running.
 */
class DeviceMotionMapper(
    gainJiggle: Float = 1f,
    gainMove: Float = 1f,
    jiggleEnabled: Boolean = false,
    moveEnabled: Boolean = false,
) : DeviceMotionSink {

    /** Jiggle amplitude scale. */
    @Volatile var gainJiggle: Float = gainJiggle
    /** Tilt vector + angle sensitivity scale. */
    @Volatile var gainMove: Float = gainMove
    /**
     * Gates the gravity tilt vector + angle; published neutral when off. Turning it off also zeroes
     * the published tilt vector + angle immediately, not after the next sample.
     */
    @Volatile var moveEnabled: Boolean = moveEnabled
        set(v) {
            field = v
            // Only the published copy is zeroed; the held lastTilt and lastAngle are kept and
            // publish() uses them again once the toggle is back on.
            if (!v) snapshot = snapshot.copy(moveTilt = Vec2(0f, 0f), moveAngleDelta = 0f)
        }
    /** Gates the jiggle envelope; published 0 when off. Same disable-zeroing. */
    @Volatile var jiggleEnabled: Boolean = jiggleEnabled
        set(v) {
            field = v
            // The envelope keeps running, so re-enabling publishes the current envelope, not a
            // fresh one.
            if (!v) snapshot = snapshot.copy(jiggleAmplitude = 0f)
        }

    private var gx = 0f; private var gy = 0f; private var gz = 0f   // low-pass-filtered gravity (device frame)
    private var envelope = 0f
    private var lastTilt: Vec2 = Vec2(0f, 0f)   // held while flat
    private var refGx = 0f; private var refGy = 0f; private var refTheta = 0f   // captured rest pose
    private var hasRef = false
    private var lastAngle = 0f           // held angular delta (published ×gainMove)
    // Set when movement turns on: the next non-flat sample latches the rest reference. A flat sample
    // defers the capture instead of consuming it.
    @Volatile private var captureRefPending = false
    private var lastTNs = 0L
    private var seeded = false

    @Volatile private var snapshot: DeviceMotionSnapshot = DeviceMotionSnapshot.ZERO

    override fun current(): DeviceMotionSnapshot = snapshot

    /** Feed one accelerometer sample. `tNs` is the event time in nanoseconds. */
    fun onSample(ax: Float, ay: Float, az: Float, tNs: Long) {
        if (!seeded) {
            // First sample: seed gravity.
            gx = ax; gy = ay; gz = az; lastTNs = tNs; seeded = true
            // There is no previous timestamp for a dt yet, so the first sample only seeds the
            // gravity estimate and publishes the held state.
            publish(); return
        }
        val dt = (tNs - lastTNs) / 1_000_000_000f
        lastTNs = tNs
        // A repeated or earlier timestamp leaves the filters untouched. lastTNs still moves to it,
        // so the next dt is measured from this sample.
        if (dt <= 0f) { publish(); return }

        // The blend depends on dt, so smoothing does not change with the sample rate. For example,
        // dt 0.02 s with tau 0.25 gives 1 − e^−0.08 ≈ 0.077.
        val aGrav = 1f - exp(-dt / TAU_GRAV)   // LPF blend factor from dt + tau
        gx += aGrav * (ax - gx); gy += aGrav * (ay - gy); gz += aGrav * (az - gz)

        // Linear (jiggle) vector = accel minus gravity.
        val ux = ax - gx; val uy = ay - gy
        val mag = hypot(ux, uy)
        // The envelope rises instantly and decays exponentially. For example, dt 0.02 s with tau
        // 0.4 scales it by e^−0.05 ≈ 0.951 per sample.
        envelope = if (mag > envelope) mag else envelope * exp(-dt / TAU_DECAY)

        val gxy = hypot(gx, gy)
        // Near flat, gravity's XY part is small, so atan2 of it swings wildly and cannot give a
        // stable angle.
        val flat = gxy < GXY_DEADZONE
        // Deferred capture: latch the rest pose once a usable (non-flat) gravity sample is present.
        if (captureRefPending && !flat) {
            refGx = gx; refGy = gy; refTheta = atan2(gy, gx)
            hasRef = true; captureRefPending = false
        }
        if (hasRef && !flat) {
            // For example, ref 3.0 rad and now −3.0 rad give a raw −6.0, which wraps to about
            // +0.283.
            lastAngle = shortestArc(atan2(gy, gx) - refTheta)
            lastTilt = Vec2(gx - refGx, gy - refGy)   // (g_x − g_ref_x, g_y − g_ref_y)
        }
        // else: flat freezes the held tilt vector + angle — no decay to zero.

        publish()
    }

    /** Movement capability just turned ON: drop any stale tilt, force the next sample to capture a fresh reference. */
    fun onMovementEnabled() {
        lastTilt = Vec2(0f, 0f); lastAngle = 0f
        // The reference is cleared so the held state stays neutral until a non-flat sample
        // recaptures it.
        hasRef = false; captureRefPending = true
        snapshot = snapshot.copy(
            moveTilt = Vec2(0f, 0f),
            moveAngleDelta = 0f,
        )
    }

    /** Movement capability just turned OFF: publish a neutral tilt vector + angle. */
    fun onMovementDisabled() {
        lastTilt = Vec2(0f, 0f); lastAngle = 0f
        hasRef = false; captureRefPending = false
        snapshot = snapshot.copy(
            moveTilt = Vec2(0f, 0f),
            moveAngleDelta = 0f,
        )
    }

    /** Force the published snapshot to [DeviceMotionSnapshot.ZERO] immediately. */
    fun syncZero() { snapshot = DeviceMotionSnapshot.ZERO }

    // Builds the snapshot from the held state, each effect gated by its toggle + gain.
    private fun publish() {
        // The clamp applies after the gain, so raising gainJiggle cannot push the amplitude past
        // A_MAX.
        val jiggle = if (jiggleEnabled) (gainJiggle * envelope).coerceIn(0f, A_MAX) else 0f
        val tilt = if (moveEnabled) lastTilt.times(gainMove) else Vec2(0f, 0f)
        val angle = if (moveEnabled) lastAngle * gainMove else 0f
        snapshot = DeviceMotionSnapshot(tilt, angle, jiggle)
    }

    // Shortest signed arc from theta_ref to theta_now, wrapped via atan2(sin, cos) so crossing the
    // ±PI boundary is continuous (no full-turn jump).
    private fun shortestArc(d: Float): Float = atan2(sin(d), cos(d))

    companion object {
        // All tunable constants in one place.
        const val TAU_GRAV = 0.25f     // gravity LPF time constant, seconds
        const val TAU_DECAY = 0.4f     // jiggle envelope release time constant, seconds
        const val A_MAX = 0.05f        // max jiggle amplitude
        const val GXY_DEADZONE = 0.5f  // below this |g_xy| (flat), freeze held move state
    }
}
