package dev.timefield.app

/**
 * The build's own flags, in place of the class the Android Gradle plugin generates. [DEBUG] gates
 * the GL error checks and uniform warnings, which release builds skip.
 */
object BuildConfig {
    const val DEBUG: Boolean = false
}
