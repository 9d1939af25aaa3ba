package dev.timefield.app.ui

/**
 * What a scan does when its fronts finish, as the time-mode chip cycles it: a completion policy,
 * or CONTINUOUS sampling. The chip cycles in declaration order.
 */
enum class TimeMode(val label: String) {
    STOP("Stop"),
    REVERSE("Reverse"),
    PING_PONG("Ping-pong"),
    LOOP("Loop"),
    CONTINUOUS("Continuous"),
}
