package dev.timefield.app.engine

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Exponential smoother that eases the *applied* pose toward a retargeted one, turning a
 * discrete pose change into an animated transition instead of a snap. Pure and
 * dependency-free; the caller owns the frame clock and passes the elapsed time to [step].
 *
 * Each frame, [step] moves the applied pose a fraction toward the target:
 * the origin lerps linearly, and the tangent rotates along the short arc by the same fraction
 * (signed angle via atan2(cross, dot)). factor = 1 − e^(−dt/τ) ≤ 1 guarantees the rotation never
 * overshoots the target, so the filter converges monotonically.
 * Convergence pins applied = target exactly.
 */
class LinePoseFilter(initial: ScanLine, var tauSeconds: Float = 0f) {

    /** The pose the field renders. Settles onto [target] once [converged]. */
    var applied: ScanLine = initial
        private set

    /** The pose being eased toward. */
    var target: ScanLine = initial
        private set

    val converged: Boolean get() = withinEps(applied, target)

    fun retarget(line: ScanLine) { target = line }

    /** Hard-snap both applied and target onto [line]. */
    fun sync(line: ScanLine) {
        applied = line
        target = line
    }

    fun step(dtSeconds: Float): ScanLine {
        // τ ≤ 0 = instant; a non-positive dt must not change the pose, and a converged
        // filter has nothing left to do.
        if (tauSeconds <= 0f) {
            // This check runs before the dt check, so with τ ≤ 0 even a zero or negative dt snaps
            // applied onto target.
            applied = target; return applied
        }
        if (dtSeconds <= 0f || converged) return applied

        // α = 1 − e^(−dt/τ): the tracking fraction per step, derived from the time constant so
        // convergence speed doesn't depend on the frame rate and a long frame can't overshoot.
        val alpha = 1f - exp(-dtSeconds / tauSeconds)
        val newOrigin = applied.origin + (target.origin - applied.origin) * alpha
        val a = applied.tangent
        val b = target.tangent
        // atan2(cross, dot) yields a signed angle in (−π, π], so the rotation always takes the
        // shorter way round.
        val dTheta = atan2(a.cross(b), a.dot(b))
        val angle = alpha * dTheta
        val newTangent = if (angle == 0f) a
        else {
            val ca = cos(angle)
            val sa = sin(angle)
            // Renormalizing keeps the tangent unit-length as float error from cos and sin builds
            // up over frames.
            Vec2(a.x * ca - a.y * sa, a.x * sa + a.y * ca).normalized()
        }
        val next = ScanLine(origin = newOrigin, tangent = newTangent)

        // Pin the converged endpoint exactly so the settled pose carries no lingering float error.
        applied = if (withinEps(next, target)) target else next
        return applied
    }

    private fun withinEps(pose: ScanLine, tgt: ScanLine): Boolean {
        val originClose = (tgt.origin - pose.origin).length < EPS_ORIGIN
        // Both tests must pass; a pose whose origin has arrived but is still rotated keeps
        // stepping.
        val angleClose = abs(atan2(pose.tangent.cross(tgt.tangent), pose.tangent.dot(tgt.tangent))) < EPS_ANGLE
        return originClose && angleClose
    }

    companion object {
        // τ = TAU_MAX · amount.
        const val TAU_MAX = 0.4f

        /**
         * Smoothness-amount → damping time constant (s). amount is clamped to [0, 1];
         * 0 → 0 (instant), 1 → [TAU_MAX].
         */
        fun tauForAmount(amount: Float): Float {
            val c = amount.coerceIn(0f, 1f)
            // Example: amount 0.5 gives τ = 0.2 s, and any amount ≤ 0 gives instant snapping.
            return if (c <= 0f) 0f else TAU_MAX * c
        }

        // Convergence thresholds for the origin distance and the remaining signed angle.
        const val EPS_ORIGIN = 1e-4f
        const val EPS_ANGLE = 8.7e-4f   // ~0.05°
    }
}
