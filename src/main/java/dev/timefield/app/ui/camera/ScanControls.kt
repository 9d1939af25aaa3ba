package dev.timefield.app.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.timefield.app.camera.RecState
import dev.timefield.app.camera.formatRecordingDuration
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.RecordMode
import dev.timefield.app.ui.ScanUiState
import dev.timefield.app.ui.TimeMode
import dev.timefield.app.ui.currentTimeMode

/**
 * Scan-surface bottom controls. Layout, top to bottom:
 *   • optional recording-duration readout + scan progress + save status;
 *   • **background-lock** slider (only in Continuous mode);
 *   • a **center toolbar** — time mode, scan mode, shutter, LFO, line lock;
 *   • the optional hold-to-stop hint; and
 *   • a capture row: Reset, Save-Still, live sonification, record and camera switch.
 *
 * Configuration chips dim to disabled while a scan is SCANNING; melt-sensitive
 * controls also dim while MELTING.
 */
@Composable
fun ScanControls(
    uiState: ScanUiState,
    controls: ControlsState,
    saveState: SaveState,
    recording: RecState,
    recordingUnavailable: Boolean = false,
    recordMode: RecordMode = RecordMode.VIDEO,
    stillFormat: StillFormat,
    lineLocked: Boolean,
    lfoOn: Boolean,
    melting: Boolean,
    backgroundLock: Boolean,
    liveSonifyOn: Boolean,
    liveSonifyUnavailable: Boolean = false,
    onToggleLineLock: () -> Unit,
    onLfoToggle: () -> Unit,
    onTimeModeCycle: () -> Unit,
    onBackgroundLockToggled: () -> Unit,
    onScan: () -> Unit,
    onScanLongPress: () -> Unit,
    onReset: () -> Unit,
    onModeCycle: () -> Unit,
    onSave: (StillFormat) -> Unit,
    /** Tap on the save status line (Saved or Failed) clears it. */
    onSaveDismissed: () -> Unit,
    onToggleLiveSonify: () -> Unit,
    /** Single tap on the record button: start or stop a recording. */
    onRecordClicked: () -> Unit,
    /** Long-press on the record button. */
    onRecordLongPress: () -> Unit = {},
    onSwitchCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Idle and Complete both count as not scanning, so configuration is allowed before the first
    // scan and after a finished one.
    val scanning = uiState is ScanUiState.Scanning
    val canConfig = !scanning

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Live recording-duration readout (only while a recording is active).
        if (recording is RecState.Active) {
            Text(
                "● " + formatRecordingDuration(recording.durationNanos),
                color = Color(0xFFE53935), style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        // Progress is only drawn during a scan; the lambda form lets the indicator read
        // uiState.progress itself.
        if (uiState is ScanUiState.Scanning) {
            LinearProgressIndicator(
                progress = { uiState.progress },
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .padding(bottom = 12.dp),
            )
        }
        when (saveState) {
            SaveState.Saving -> Text("Saving…", style = MaterialTheme.typography.labelMedium)
            is SaveState.Saved -> Text(
                "Saved to Pictures/Timefield",
                color = ControlTokens.onControl,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(onClick = onSaveDismissed),
            )
            is SaveState.Failed -> Text(
                saveState.reason,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(onClick = onSaveDismissed),
            )
            // Idle draws nothing, so the status line takes no space until a save starts.
            SaveState.Idle -> Unit
        }

        // Background-lock slider — only shown in Continuous mode.
        if (controls.continuous) {
            SlideLockToggle(locked = backgroundLock, onToggle = onBackgroundLockToggled, modifier = Modifier.padding(top = 8.dp))
        }

        // Center toolbar — time mode, scan mode, shutter, LFO and line lock.
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Time-mode chip: greyed while scanning or melting.
            val timeModeEnabled = canConfig && !melting
            val curMode = currentTimeMode(controls.continuous, controls.completionPolicy)
            // The chip shows as selected only when it can be tapped and the mode is not STOP, so a
            // greyed chip never looks active.
            val modeActive = timeModeEnabled && curMode != TimeMode.STOP
            ControlChip(
                label = "Time mode: ${curMode.label}; tap to cycle",
                onClick = onTimeModeCycle, selected = modeActive, enabled = timeModeEnabled,
            ) {
                TimeModeIcon(
                    mode = curMode,
                    tint = when {
                        !timeModeEnabled -> ControlTokens.disabledOnControl
                        modeActive -> ControlTokens.onAccentSelected
                        else -> ControlTokens.onControl
                    },
                )
            }
            // Scan mode chip — shows the current mode glyph.
            val modeLabel = if (melting) "Mode: Melt (tap to cycle)" else "Scan mode: ${controls.scanMode.label}"
            // Enabled depends only on canConfig, not on melting; while melting the label and glyph
            // switch to Melt and the chip still cycles.
            ControlChip(label = modeLabel, onClick = onModeCycle, enabled = canConfig) {
                val tint = if (canConfig) ControlTokens.onControl else ControlTokens.disabledOnControl
                if (melting) MeltGlyphIcon(tint = tint) else ModeGlyphIcon(mode = controls.scanMode, tint = tint)
            }
            // Prominent shutter (center).
            ShutterButton(uiState, enabled = !melting, onScan = onScan, onScanLongPress = onScanLongPress)
            // Auto-move (LFO) toggle — disabled while MELTING.
            val lfoChipLabel = when {
                lfoOn -> "Auto-move on; tap to stop"
                else -> "Auto-move (LFO) off; tap to drift the line"
            }
            // Selection is masked while melting so a disabled chip does not show the accent
            // highlight even when the LFO is on.
            ControlChip(label = lfoChipLabel, onClick = onLfoToggle, selected = lfoOn && !melting, enabled = !melting) {
                AutoMoveIcon(
                    tint = when {
                        melting -> ControlTokens.disabledOnControl
                        lfoOn -> ControlTokens.onAccentSelected
                        else -> ControlTokens.onControl
                    },
                )
            }
            // Line-lock toggle — disabled while MELTING, like the LFO chip.
            ControlChip(
                label = when {
                    // Melting is checked first so the label explains why the chip is disabled
                    // instead of reporting lock state.
                    melting -> "Line lock unavailable while melting"
                    lineLocked -> "Line locked; tap to unlock"
                    else -> "Lock the scan line"
                },
                onClick = onToggleLineLock,
                selected = lineLocked && !melting,
                enabled = !melting,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    tint = when {
                        melting -> ControlTokens.disabledOnControl
                        lineLocked -> ControlTokens.onAccentSelected
                        else -> ControlTokens.onControl
                    },
                )
            }
        }
        // Tiny discoverability hint shown while scanning.
        if (scanning) {
            // The hint is drawn at 70 % alpha so it reads as secondary to the controls above it.
            Text(
                "hold to stop", modifier = Modifier.padding(top = 4.dp),
                color = ControlTokens.onControl.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Capture row — Reset, Save-Still, live sonification, record, camera switch.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reset (clear canvas) — disabled while MELTING.
            ControlChip(
                label = if (melting) "Reset unavailable while melting" else "Reset (clear canvas)",
                onClick = onReset, enabled = !melting,
            ) {
                Icon(
                    imageVector = Icons.Filled.Refresh, contentDescription = null,
                    tint = if (melting) ControlTokens.disabledOnControl else ControlTokens.onControl,
                )
            }
            // Save-Still — disabled while Saving, before any scan exists, and while MELTING.
            val canSave = uiState !is ScanUiState.Idle && !melting
            // The tap is blocked while a save is in progress, which keeps repeat taps from
            // starting overlapping saves; the icon tint follows canSave alone.
            ControlChip(
                label = "Save still",
                onClick = { onSave(stillFormat) },
                enabled = canSave && saveState !is SaveState.Saving,
            ) {
                // Tint uses canSave only, so the icon is not dimmed while Saving.
                SaveDownloadIcon(tint = if (canSave) ControlTokens.onControl else ControlTokens.disabledOnControl)
            }
            // Live-sonification toggle — disabled while MELTING or when unavailable.
            val sonifyAvailable = !melting && !liveSonifyUnavailable
            ControlChip(
                label = when {
                    // The unavailable text is checked first so it shows even if liveSonifyOn is
                    // still set.
                    liveSonifyUnavailable -> "Live sonification unavailable on this device"
                    liveSonifyOn -> "Live sonification on; tap to mute"
                    else -> "Live sonification off; tap to hear the scan live"
                },
                onClick = onToggleLiveSonify,
                selected = liveSonifyOn && sonifyAvailable,
                enabled = sonifyAvailable,
            ) {
                SpeakerWaveIcon(
                    tint = when {
                        // Unavailable and melting share the disabled tint; the label still says
                        // why.
                        !sonifyAvailable -> ControlTokens.disabledOnControl
                        liveSonifyOn -> ControlTokens.onAccentSelected
                        else -> ControlTokens.onControl
                    },
                )
            }
            // Combined record control with a VID/AUD mode badge.
            RecordButton(
                recording = recording,
                recordMode = recordMode,
                enabled = recording !is RecState.Stopping && !recordingUnavailable,
                recordingUnavailable = recordingUnavailable,
                onClick = onRecordClicked,
                onLongPress = onRecordLongPress,
            )
            // Switch camera (front↔rear).
            ControlChip(label = "Switch camera", onClick = onSwitchCamera, enabled = canConfig) {
                CameraFlipIcon(tint = if (canConfig) ControlTokens.onControl else ControlTokens.disabledOnControl)
            }
        }
    }
}

/**
 * Big capture control: tap calls [onScan], long-press calls [onScanLongPress].
 *
 * Visuals: SCANNING (not paused) shows a pause glyph, otherwise play.
 *
 * Accessibility: the content description is set with `clearAndSetSemantics`
 * so it mirrors the current scan state.
 *
 * `enabled=false` dims the shutter, drops the click handlers and marks it
 * disabled for accessibility.
 */
@Composable
private fun ShutterButton(
    uiState: ScanUiState,
    enabled: Boolean = true,
    onScan: () -> Unit,
    onScanLongPress: () -> Unit,
) {
    // A safe cast, so Idle and Complete give null and count as not paused; only a paused Scanning
    // state shows play during a scan.
    val scanning = uiState as? ScanUiState.Scanning
    val paused = scanning?.paused ?: false
    val shape = CircleShape
    val bg = if (enabled) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
    val click = if (enabled) {
        Modifier
            .combinedClickable(onClick = onScan, onLongClick = onScanLongPress)
            .clearAndSetSemantics { contentDescription = scanShutterDescription(uiState) }
    } else {
        // This label names melting because the only caller passes enabled = !melting; another
        // disabling reason would need its own text here.
        Modifier.clearAndSetSemantics {
            contentDescription = "Scan unavailable while melting"
            disabled()
        }
    }
    // clip comes before background so the fill is circular, and the click modifier follows clip so
    // its ripple stays inside the circle.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(shape)
            .background(bg)
            .then(click),
        contentAlignment = Alignment.Center,
    ) {
        val glyphTint = Color(0xFF211A2E)
        // paused is false outside Scanning, so Idle, Complete and paused scans all show play.
        if (uiState is ScanUiState.Scanning && !paused) {
            PauseIcon(modifier = Modifier.size(26.dp), tint = glyphTint)
        } else {
            Icon(
                Icons.Filled.PlayArrow, contentDescription = null,
                modifier = Modifier.size(28.dp), tint = glyphTint,
            )
        }
    }
}

/**
 * One combined record control for the capture row.
 *
 * Tap calls [onClick]; long-press gives a haptic confirmation and calls
 * [onLongPress]. A single content description mirrors the rendered state.
 * A VID/AUD badge sits as a top-end corner overlay.
 */
@Composable
private fun RecordButton(
    recording: RecState,
    recordMode: RecordMode,
    enabled: Boolean,
    recordingUnavailable: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val active = recording is RecState.Active
    val audio = recordMode == RecordMode.AUDIO_ONLY
    // Order matters: unavailability wins even over an active recording, and the two active cases
    // must come before the idle ones, so a running audio recording reads "Stop audio recording"
    // rather than the mode-switch hint.
    val description = when {
        recordingUnavailable -> "Recording unavailable while live sonification is on"
        active && audio -> "Stop audio recording"
        active -> "Stop recording"
        audio -> "Record audio only. Long press to switch to video"
        else -> "Record video. Long press to switch to audio only"
    }
    val surface = if (enabled) ControlTokens.chipSurface else ControlTokens.disabledChipSurface
    // clearAndSetSemantics replaces the children's semantics with one description, so screen
    // readers announce the button as a single node.
    val gestureMod = if (enabled) {
        Modifier
            .combinedClickable(
                onClick = onClick,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongPress()
                },
            )
            .clearAndSetSemantics { contentDescription = description }
    } else {
        Modifier.clearAndSetSemantics {
            contentDescription = description
            disabled()
        }
    }
    // The outer Box lets the badge sit outside the circular hit area; it is offset 6 dp right and
    // 4 dp up from the top-end corner.
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(ControlTokens.minHitArea)
                .clip(CircleShape)
                .background(surface)
                .then(gestureMod),
            contentAlignment = Alignment.Center,
        ) {
            // Audio-only mode shows the audio-record glyph; video shows the plain rec dot.
            if (audio) {
                AudioRecordIcon(active)
            } else {
                RecordDotIcon(active)
            }
        }
        // Corner overlay with no semantics of its own.
        ModeBadge(
            text = if (audio) "AUD" else "VID",
            highlight = audio,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 6.dp, y = (-4).dp),
        )
    }
}

/** Small VID/AUD mode badge shown as a top-end corner overlay on the record
 *  button. Its semantics are cleared, so it adds no separate accessibility node. */
@Composable
private fun ModeBadge(
    text: String,
    highlight: Boolean,
    modifier: Modifier = Modifier,
) {
    val fg = if (highlight) ControlTokens.onAccentSelected else ControlTokens.onControl
    Text(
        text,
        color = fg,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clearAndSetSemantics { }
            .clip(RoundedCornerShape(50))
            .background(if (highlight) ControlTokens.accentSelected else ControlTokens.chipSurface)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/** ScanUiState → shutter TalkBack label. */
private fun scanShutterDescription(uiState: ScanUiState): String = when (uiState) {
    ScanUiState.Idle -> "Start scan"
    is ScanUiState.Scanning -> if (uiState.paused) "Resume scan" else "Pause scan"
    ScanUiState.Complete -> "Scan again"
}

/**
 * Slide-lock toggle — a pill-shaped background-lock control with a text label
 * ("Locked" / "Slide") so the state is explicit.
 */
@Composable
private fun SlideLockToggle(locked: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val bg = if (locked) ControlTokens.accentSelected else ControlTokens.chipSurface
    val fg = if (locked) ControlTokens.onAccentSelected else ControlTokens.onControl
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onToggle)
            .clearAndSetSemantics {
                // The visible "Locked"/"Slide" text is replaced by this fuller description, which
                // also says what a tap will do.
                contentDescription = if (locked) "Background locked; tap to slide" else "Background slides; tap to lock"
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (locked) "Locked" else "Slide",
            color = fg,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
