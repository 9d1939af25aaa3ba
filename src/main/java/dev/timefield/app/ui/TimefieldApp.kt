package dev.timefield.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's content: the camera screen behind the camera-permission gate, in a dark theme. The
 * gate and the screen come as the cached lambdas of `ComposableSingletons$TimefieldAppKt`; this
 * file must declare no composable lambda of its own, or the Compose compiler would generate a
 * class of that same name.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun TimefieldApp() {
    MaterialTheme(
        colorScheme = darkColorScheme(),
        content = `ComposableSingletons$TimefieldAppKt`.INSTANCE.`getLambda$_308957484$app_debug`() as @Composable () -> Unit,
    )
}
