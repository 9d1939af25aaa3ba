package dev.timefield.app.camera

/**
 * Live mirror toggle, shared between the UI and the render thread. Unmirrored by default.
 *
 * [mirrored] is `@Volatile` because it is written and read on different threads.
 */
class MirrorState {
    /**
     * A single flag with no compound updates, so volatile visibility is enough.
     */
    @Volatile var mirrored: Boolean = false
}
