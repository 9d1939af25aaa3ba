/*
 * Gates composable content behind the CAMERA runtime permission with a remembered three-way
 * status. The status starts as GRANTED if the system already reports the permission, and as
 * UNKNOWN otherwise. A launch-once effect fires the system request from UNKNOWN. The launcher's
 * callback then sets GRANTED or DENIED, and each change recomposes into the content, a black
 * placeholder or the denial message.
 */
package dev.timefield.app.ui.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Shows [content] once the CAMERA permission is granted. Until then it asks for it (once, on
 * first show); after a denial it says why the camera is needed, with a button that asks again.
 */
@Composable
fun CameraPermissionGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the permission check runs only on first composition; after that,
    // status changes only through the launcher callback.
    var status by remember {
        mutableStateOf(
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                PermissionStatus.GRANTED
            } else {
                PermissionStatus.UNKNOWN
            },
        )
    }
    // The callback is the only writer of status after the initial check, so a grant after a re-ask
    // from the DENIED screen switches straight to the content.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        status = if (granted) PermissionStatus.GRANTED else PermissionStatus.DENIED
    }
    // Asked once on first show; later asks come only from the button.
    LaunchedEffect(Unit) {
        // The guard keeps a composition that started GRANTED from ever showing the system dialog.
        if (status == PermissionStatus.UNKNOWN) launcher.launch(Manifest.permission.CAMERA)
    }
    when (status) {
        PermissionStatus.GRANTED -> content()
        // While the system dialog is up, a plain black screen.
        PermissionStatus.UNKNOWN -> Box(Modifier.fillMaxSize().background(Color.Black))
        // Reached only from a launcher result, because the initial check yields only GRANTED or
        // UNKNOWN.
        PermissionStatus.DENIED -> Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Scanning needs the camera, and camera access was denied.",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = { launcher.launch(Manifest.permission.CAMERA) },
                modifier = Modifier.padding(top = 16.dp),
            ) { Text("Allow camera") }
        }
    }
}
