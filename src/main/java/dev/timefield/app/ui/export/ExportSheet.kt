/*
 * Renders the offline slit-scan export screen as a stateless Compose sheet: every setting it shows
 * is read from one ExportUiState, and every user action leaves through a callback, so the caller
 * owns all state changes. The sheet stacks titled Section blocks in one scrolling Column. Settings
 * controls lock while an export runs, and the chosen mode decides which mode-specific block
 * appears. RunArea and PreviewArea switch on the export and preview phases to show buttons,
 * progress, results or errors. Small label functions map enum entries to text.
 */
package dev.timefield.app.ui.export

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.timefield.app.camera.offline.OutputSize
import dev.timefield.app.camera.offline.SlitsExportMode
import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitDirection
import kotlin.math.roundToInt

/**
 * Offline export panel — a bottom sheet where the user picks a source video, tunes the slit-scan
 * settings (mode / output / output size / axis / direction / reverse / first-image), previews the
 * re-slice, and runs the export. Videos are saved to Movies/Timefield, stills to Pictures/Timefield.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ExportSheet(
    state: ExportUiState,
    onSourcePicked: (Uri?) -> Unit,
    onModeSelected: (SlitsExportMode) -> Unit,
    onOutputSelected: (ExportOutput) -> Unit,
    onOutputSizeSelected: (OutputSize) -> Unit,
    onAxisSelected: (SlitAxis) -> Unit,
    onDirectionSelected: (SlitDirection) -> Unit,
    onReverseOrderToggled: (Boolean) -> Unit,
    onFirstImageToggled: (Boolean) -> Unit,
    onPreview: () -> Unit,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    onViewResult: (Uri, ExportOutput) -> Unit,
    onDismiss: () -> Unit,
) {
    // The photo picker returns null when the user backs out without choosing. That result is
    // dropped, so the current source stays and onSourcePicked is only called with a real Uri, even
    // though its parameter type allows null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onSourcePicked(uri)
    }
    // One flag gates every settings control. While state.running is true the controls stay visible
    // but cannot be changed, so settings cannot be edited mid-export. The Preview button and the
    // run area use their own state flags instead.
    val controlsEnabled = !state.running

    // Dismissal is only reported through onDismiss; nothing in this function cancels an export
    // that is running.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // verticalScroll lets the sheet scroll once the sections outgrow the screen.
        // navigationBarsPadding keeps the last rows clear of the system navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text("Offline export", style = MaterialTheme.typography.titleLarge)
            Text(
                "Re-slice a recorded video by swapping a spatial axis with time. The source is never modified.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )

            // ── Source ────────────────────────────────────────────────────────────────────────
            Section("Source", "Pick any video — the system photo picker needs no permission.") {
                // VideoOnly restricts the picker to videos. The button text switches between
                // choosing and changing depending on whether a source is already set.
                OutlinedButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                    },
                    enabled = controlsEnabled,
                ) { Text(if (state.source == null) "Choose video…" else "Change video…") }
                // Uses the Uri's last path segment as a short name and falls back to the whole Uri
                // string when there is none. A single line with an ellipsis keeps long names from
                // wrapping.
                val label = state.source?.let { "Selected: ${it.lastPathSegment ?: it.toString()}" }
                    ?: "No video selected"
                Text(
                    label,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // ── Mode ──────────────────────────────────────────────────────────────────────────
            Section("Mode", "How a spatial axis trades places with time.") {
                // Lists every SlitsExportMode entry as a radio row. Picking one also swaps which
                // mode-specific section appears further down.
                OptionRows(
                    options = SlitsExportMode.entries,
                    selected = state.mode,
                    onSelect = onModeSelected,
                    enabled = controlsEnabled,
                    label = ::modeLabel,
                    supporting = ::modeDescription,
                )
            }

            // ── Output (video or still) ───────────────────────────────────────────────────────
            Section("Output", "A full video, or a single output frame as a still image.") {
                // itemShape(index, size) rounds only the outer corners of the first and last
                // buttons. With two entries, index 0 gets the left end and index 1 the right end.
                SingleChoiceSegmentedButtonRow {
                    // Any entry other than VIDEO is labelled Still.
                    ExportOutput.entries.forEachIndexed { index, output ->
                        SegmentedButton(
                            selected = state.output == output,
                            onClick = { onOutputSelected(output) },
                            shape = SegmentedButtonDefaults.itemShape(index, ExportOutput.entries.size),
                            enabled = controlsEnabled,
                            label = { Text(if (output == ExportOutput.VIDEO) "Video" else "Still") },
                        )
                    }
                }
            }

            // ── Output size ───────────────────────────────────────────────────────────────────
            Section("Output size", "How the swap's native shape is scaled into the saved frame.") {
                OptionRows(
                    options = OutputSize.entries,
                    selected = state.outputSize,
                    onSelect = onOutputSizeSelected,
                    enabled = controlsEnabled,
                    label = ::outputSizeLabel,
                    supporting = ::outputSizeDescription,
                )
            }

            // ── Mode-specific settings ─────────────────────────────────────────────────────────
            when (state.mode) {
                // Only the current mode's settings are shown: axis for a dimensional swap,
                // direction and first-frame seeding for a time offset. Nothing here clears the
                // hidden mode's values, so they reappear unchanged when the mode is switched back.
                SlitsExportMode.DIMENSIONAL_SWAP -> Section(
                    "Swap axis",
                    "Which spatial axis trades places with time.",
                ) {
                    SingleChoiceSegmentedButtonRow {
                        SlitAxis.entries.forEachIndexed { index, axis ->
                            SegmentedButton(
                                selected = state.axis == axis,
                                onClick = { onAxisSelected(axis) },
                                shape = SegmentedButtonDefaults.itemShape(index, SlitAxis.entries.size),
                                enabled = controlsEnabled,
                                label = { Text(axisLabel(axis)) },
                            )
                        }
                    }
                }
                SlitsExportMode.TIME_OFFSET -> Section(
                    "Direction",
                    "The axis the time-shear runs along.",
                ) {
                    // Chips wrap onto extra lines when the four directions do not fit in one row.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = {
                            SlitDirection.entries.forEach { direction ->
                                FilterChip(
                                    selected = state.direction == direction,
                                    onClick = { onDirectionSelected(direction) },
                                    label = { Text(directionLabel(direction)) },
                                    enabled = controlsEnabled,
                                )
                            }
                        },
                    )
                    // First-frame seeding sits inside the time-offset block, so in
                    // dimensional-swap mode it can be neither seen nor changed.
                    LabeledSwitchRow(
                        label = "Seed with first frame",
                        checked = state.firstImage,
                        onCheckedChange = onFirstImageToggled,
                        enabled = controlsEnabled,
                    )
                }
            }

            // ── Reverse ───────────────────────────────────────────────────────────────────────
            Section("Frame order", "Process the source back-to-front for a reversed sweep.") {
                // Unlike the mode-specific blocks, frame order sits outside the when, so it is
                // shown in both modes.
                LabeledSwitchRow(
                    label = "Reverse frame order",
                    checked = state.reverseOrder,
                    onCheckedChange = onReverseOrderToggled,
                    enabled = controlsEnabled,
                )
            }

            // ── Preview ───────────────────────────────────────────────────────────────────────
            Section("Preview", "Render the middle output frame to check these settings before exporting.") {
                // Enabled by state.canPreview rather than controlsEnabled, so whether a preview
                // may start is decided by the state holder, not by the running flag alone.
                OutlinedButton(
                    onClick = onPreview,
                    enabled = state.canPreview,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Preview") }
                // hasSource lets the idle preview area show its hint only while no video has been
                // picked.
                PreviewArea(preview = state.preview, hasSource = state.source != null)
            }

            // Each Section draws its own divider at its top. This one separates the last section
            // from the run area, which is not a Section.
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

            // ── Run / progress / result ───────────────────────────────────────────────────────
            RunArea(
                state = state,
                onRun = onRun,
                onCancel = onCancel,
                onReset = onReset,
                onViewResult = onViewResult,
            )

            // Bottom breathing room below the run area.
            Column(Modifier.padding(bottom = 24.dp)) {}
        }
    }
}

/**
 * Shows exactly one block for the current export phase. Configuring gets a Run button. Running
 * gets a percentage, a bar and Cancel. Cancelling gets an indeterminate bar. Done gets the saved
 * name with View and New export. Failed gets an error with Retry.
 */
@Composable
private fun RunArea(
    state: ExportUiState,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    onViewResult: (Uri, ExportOutput) -> Unit,
) {
    // Binding phase in the when subject gives a stable value to smart-cast, so each is-branch can
    // read its subclass fields such as progress, uri or message.
    when (val phase = state.phase) {
        ExportPhase.Configuring -> {
            Button(
                onClick = onRun,
                enabled = state.canRun,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Run") }
            // This hint explains the disabled Run button, but it appears only when no source is
            // set.
            if (state.source == null) {
                Text(
                    "Choose a video to enable export.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        is ExportPhase.Running -> {
            // progress is read as a fraction. For example, 0.426 times 100 is 42.6, which rounds
            // to 43%.
            Text(
                "Exporting… ${(phase.progress * 100).roundToInt()}%",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Passing progress as a lambda lets the bar read it when drawing, so the bar and the
            // percentage text follow the same fraction.
            LinearProgressIndicator(
                progress = { phase.progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            )
            // Cancel only reports the request; the view changes once state.phase does.
            OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
        // No progress value is passed, so the bar is indeterminate. No button is shown either, so
        // nothing can be started or cancelled until the phase moves on.
        ExportPhase.Cancelling -> {
            Text("Cancelling…", style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        }
        is ExportPhase.Done -> {
            Text("Saved ${phase.displayName}", style = MaterialTheme.typography.bodyMedium)
            // The folder line depends on the result's output type: VIDEO names Movies, and
            // anything else names Pictures.
            val where = if (phase.output == ExportOutput.VIDEO) "In Movies/Timefield" else "In Pictures/Timefield"
            Text(
                where,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // View passes both the uri and the output type, so the caller can tell a video
                // result from a still. weight(1f) on both buttons splits the row evenly.
                FilledTonalButton(
                    onClick = { onViewResult(phase.uri, phase.output) },
                    modifier = Modifier.weight(1f),
                ) { Text("View") }
                OutlinedButton(onClick = onReset, modifier = Modifier.weight(1f)) { Text("New export") }
            }
        }
        is ExportPhase.Failed -> {
            // Retry calls the same onRun as Run and uses the same canRun gate, so retrying is the
            // same action as running.
            ErrorCard(phase.message)
            Button(
                onClick = onRun,
                enabled = state.canRun,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            ) { Text("Retry") }
        }
    }
}

/**
 * Shows the preview state below the Preview button. In Idle with a source already set, it draws
 * nothing at all.
 */
@Composable
private fun PreviewArea(preview: PreviewState, hasSource: Boolean) {
    when (preview) {
        PreviewState.Idle -> {
            if (!hasSource) {
                Text(
                    "Choose a video to preview.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        is PreviewState.Rendering -> {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner and the text share preview.progress, which is read as a fraction
                // just like export progress.
                CircularProgressIndicator(progress = { preview.progress })
                Text(
                    "Rendering preview… ${(preview.progress * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        is PreviewState.Ready -> {
            // asImageBitmap wraps the Android Bitmap for Compose. ContentScale.Fit keeps the whole
            // frame and its aspect ratio within the full width and at most 260dp of height.
            Image(
                bitmap = preview.bitmap.asImageBitmap(),
                contentDescription = "Preview of the middle output frame",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .padding(top = 12.dp),
            )
        }
        is PreviewState.Failed -> {
            // The Box only adds top spacing around the error card, which is shared with export
            // failures.
            Box(modifier = Modifier.padding(top = 12.dp)) { ErrorCard(preview.message) }
        }
    }
}

@Composable
private fun ErrorCard(message: String) {
    // errorContainer as background with onErrorContainer as content colour gives the Material
    // error styling to both preview and export failures.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}

/** Radio rows with a label and a supporting line; the settings sheet uses them too. */
@Composable
internal fun <T> OptionRows(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    enabled: Boolean,
    label: (T) -> String,
    supporting: (T) -> String,
) {
    // Plain Text does not dim itself when disabled, so 0.38 alpha is applied to both label lines,
    // the level Material uses for disabled content.
    val alpha = if (enabled) 1f else 0.38f
    // selectableGroup marks the rows as one radio group for accessibility services.
    Column(modifier = Modifier.selectableGroup()) {
        // Selection is found with ==, so a row is marked only when selected equals that option. A
        // selected value that is not in options marks no row.
        options.forEach { option ->
            val isSelected = option == selected
            // The whole row is the click target. selectable carries the selected state, the
            // enabled flag and the RadioButton role, and heightIn keeps each row at least 48dp
            // tall for touch.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = isSelected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) },
                    ).padding(vertical = 6.dp),
            ) {
                // onClick = null leaves the click to the row, so a tap anywhere selects once and
                // the radio is not a separate focus target.
                RadioButton(selected = isSelected, onClick = null, enabled = enabled)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Text(
                        label(option),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                    )
                    Text(
                        supporting(option),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
                    )
                }
            }
        }
    }
}

/**
 * Emits a divider, title, description and content straight into the caller's layout with no
 * container of its own, so it must be called inside a vertical layout. The divider opens every
 * section, the first one included.
 */
@Composable
private fun Section(title: String, description: String, content: @Composable () -> Unit) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(
        description,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
    )
    content()
}

/**
 * enabled only dims the label and disables the Switch. The row itself is not clickable, so only
 * the Switch toggles.
 */
@Composable
private fun LabeledSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the label the spare width and pushes the Switch to the row's end.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f),
            modifier = Modifier.weight(1f),
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Each label function uses an exhaustive when without else, so adding an enum entry fails to
 * compile until its text is added here.
 */
private fun modeLabel(mode: SlitsExportMode): String = when (mode) {
    SlitsExportMode.DIMENSIONAL_SWAP -> "Dimensional swap"
    SlitsExportMode.TIME_OFFSET -> "Time offset"
}

private fun modeDescription(mode: SlitsExportMode): String = when (mode) {
    SlitsExportMode.DIMENSIONAL_SWAP -> "A photo-finish per column — each column is one moment in time."
    SlitsExportMode.TIME_OFFSET -> "A sheared, whole-scene melt across the frame."
}

private fun axisLabel(axis: SlitAxis): String = when (axis) {
    SlitAxis.X -> "X (columns)"
    SlitAxis.Y -> "Y (rows)"
}

/**
 * Declared internal rather than private, so it can be called from elsewhere in the module.
 */
internal fun directionLabel(direction: SlitDirection): String = when (direction) {
    SlitDirection.RIGHT -> "Right"
    SlitDirection.LEFT -> "Left"
    SlitDirection.UP -> "Up"
    SlitDirection.DOWN -> "Down"
}

private fun outputSizeLabel(size: OutputSize): String = when (size) {
    OutputSize.FILL -> "Fill"
    OutputSize.FIT -> "Fit"
    OutputSize.NATIVE -> "Native"
}

/**
 * Kept separate from the label so OptionRows can show the short name on the first line and this
 * explanation beneath it.
 */
private fun outputSizeDescription(size: OutputSize): String = when (size) {
    OutputSize.FILL -> "Fill your video's size"
    OutputSize.FIT -> "Fit inside (letterbox)"
    OutputSize.NATIVE -> "Keep native shape"
}
