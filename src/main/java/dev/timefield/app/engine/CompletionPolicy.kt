/*
 * Four completion policies, each paired with a short label string.
 */
package dev.timefield.app.engine

enum class CompletionPolicy(val label: String) {
    STOP("Stop"),
    REVERSE("Reverse"),
    PING_PONG("Ping-pong"),
    LOOP_REPEAT("Loop"),
}
