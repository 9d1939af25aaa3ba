package dev.timefield.app

import android.app.Application

/**
 * The application: it holds the [AppGraph], the one set of camera, engine, audio and storage
 * collaborators the screens share. The graph is built on first use, on the main thread.
 */
class TimefieldApplication : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }
}
