package dev.timefield.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import dev.timefield.app.ui.ScanViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The started app as the screen tests reach it: its graph, the screen's view model, and a wait
// for the camera to come up.

val AndroidComposeTestRule<*, MainActivity>.graph: AppGraph
    get() = (activity.application as TimefieldApplication).graph

val AndroidComposeTestRule<*, MainActivity>.scanViewModel: ScanViewModel
    get() = ViewModelProvider(activity)[ScanViewModel::class.java]

/**
 * Waits until the camera is bound and the processor has taken its stream and transform (on the
 * render thread). A camera start aborts a running scan, so scans in tests start after this.
 */
fun AndroidComposeTestRule<*, MainActivity>.awaitCamera() {
    waitUntil(30_000) { scanViewModel.controls.value.evInfo != null }
    repeat(3) {
        val done = CountDownLatch(1)
        graph.renderThread.post { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
    }
}
