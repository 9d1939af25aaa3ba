package dev.timefield.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dev.timefield.app.ui.TimefieldApp

/** The launcher activity: it shows the app's one screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TimefieldApp() }
    }
}
