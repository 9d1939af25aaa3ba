package dev.timefield.app.engine

import dev.timefield.app.ui.SoundSettings

/** Hand-written JSON round-trip for presets and the preset catalog.
 *  [Preset.schemaVersion] records the shape a preset was written in. */
object PresetJson {
    fun encode(p: Preset): String = buildString {
        append('{')
        append("\"schemaVersion\":${p.schemaVersion},")
        append("\"id\":${Json.quote(p.id)},")
        append("\"name\":${Json.quote(p.name)},")
        append("\"builtIn\":${p.builtIn},")
        append("\"sceneHint\":${Json.quote(p.sceneHint)},")
        // Enum fields are stored by constant name, so renaming a constant changes what is written
        // for existing presets.
        append("\"scanMode\":${Json.quote(p.scanMode.name)},")
        append("\"continuous\":${p.continuous},")
        append("\"sourceMode\":${Json.quote(p.sourceMode.name)},")
        append("\"originX\":${p.originLine.origin.x},")
        append("\"originY\":${p.originLine.origin.y},")
        append("\"tangentX\":${p.originLine.tangent.x},")
        append("\"tangentY\":${p.originLine.tangent.y},")
        append("\"sourceOffsetS\":${p.sourceOffsetS},")
        append("\"slitWidth\":${p.slitWidth},")
        append("\"slitSoftness\":${p.slitSoftness},")
        append("\"speedsLinked\":${p.speedsLinked},")
        append("\"speedA\":${p.speedA},")
        append("\"speedB\":${p.speedB},")
        append("\"compositeMode\":${Json.quote(p.compositeMode.name)},")
        append("\"opacity\":${p.opacity},")
        append("\"completionPolicy\":${Json.quote(p.completionPolicy.name)},")
        append("\"rotationContinuity\":${Json.quote(p.rotationContinuity.name)},")
        append("\"smoothing\":${p.smoothing},")
        append("\"canvasResolution\":${Json.quote(p.canvasResolution.name)},")
        // A null slitShape is written as the string "NONE", so this key is always present.
        append("\"slitShape\":${Json.quote(p.slitShape?.name ?: "NONE")},")
        append("\"shapeDepth\":${p.shapeDepth},")
        append("\"shapeSpatialFreq\":${p.shapeSpatialFreq},")
        append("\"waveSpeed\":${p.waveSpeed},")
        append("\"envFalloff\":${p.envFalloff},")
        append("\"mirrored\":${p.mirrored},")
        append("\"breatheRate\":${p.breatheRate},")
        append("\"motionSmoothing\":${p.motionSmoothing},")
        append("\"deviceMotionEnabled\":${p.deviceMotionEnabled},")
        append("\"jiggleEnabled\":${p.jiggleEnabled},")
        append("\"jiggleSensitivity\":${p.jiggleSensitivity},")
        append("\"tiltMoveEnabled\":${p.tiltMoveEnabled},")
        append("\"moveSensitivity\":${p.moveSensitivity},")
        append("\"lineLfoDriftEnabled\":${p.lineLfoDriftEnabled},")
        append("\"lineLfoDriftWaveform\":${Json.quote(p.lineLfoDriftWaveform.name)},")
        append("\"lineLfoDriftRateHz\":${p.lineLfoDriftRateHz},")
        append("\"lineLfoDriftDepth\":${p.lineLfoDriftDepth},")
        append("\"lineLfoRotateEnabled\":${p.lineLfoRotateEnabled},")
        append("\"lineLfoRotateWaveform\":${Json.quote(p.lineLfoRotateWaveform.name)},")
        append("\"lineLfoRotateRateHz\":${p.lineLfoRotateRateHz},")
        // The last field has no trailing comma, so the optional sound object below supplies its
        // own leading comma and the output stays valid JSON whether or not it is present.
        append("\"lineLfoRotateDepth\":${p.lineLfoRotateDepth}")
        // A null sound omits the key entirely rather than writing null.
        p.sound?.let { s ->
            append(",\"sound\":")
            appendSound(s)
        }
        append('}')
    }

    private fun StringBuilder.appendSound(s: SoundSettings) {
        append('{')
        append("\"pitchLowHz\":${s.pitchLowHz},")
        append("\"pitchHighHz\":${s.pitchHighHz},")
        append("\"scale\":${Json.quote(s.scale.name)},")
        append("\"rootSemitone\":${s.rootSemitone},")
        append("\"gamma\":${s.gamma},")
        append("\"gate\":${s.gate},")
        append("\"columnsPerSecond\":${s.columnsPerSecond},")
        append("\"lockToScanDuration\":${s.lockToScanDuration},")
        append("\"stereoWidth\":${s.stereoWidth},")
        append("\"rotateScore90\":${s.rotateScore90},")
        append("\"temporalPlayback\":${s.temporalPlayback},")
        append("\"reversePitchAxis\":${s.reversePitchAxis},")
        append("\"transposeSemitones\":${s.transposeSemitones},")
        append("\"delayEnabled\":${s.delayEnabled},")
        append("\"delayTimeMs\":${s.delayTimeMs},")
        append("\"delayFeedback\":${s.delayFeedback},")
        append("\"delayMix\":${s.delayMix},")
        append("\"reverbEnabled\":${s.reverbEnabled},")
        append("\"reverbRoomSize\":${s.reverbRoomSize},")
        append("\"reverbDamping\":${s.reverbDamping},")
        append("\"reverbMix\":${s.reverbMix},")
        append("\"smoothingMs\":${s.smoothingMs},")
        append("\"attackMs\":${s.attackMs},")
        append("\"releaseMs\":${s.releaseMs},")
        append("\"tone\":${s.tone},")
        append("\"maxVoices\":${s.maxVoices},")
        append("\"voiceStickiness\":${s.voiceStickiness},")
        append("\"glideMs\":${s.glideMs},")
        append("\"arpEnabled\":${s.arpEnabled},")
        append("\"bpm\":${s.bpm},")
        append("\"arpDivision\":${Json.quote(s.arpDivision.name)},")
        append("\"arpMode\":${Json.quote(s.arpMode.name)},")
        append("\"gateLength\":${s.gateLength}")
        append('}')
    }

    fun decode(text: String): Result<Preset> = runCatching {
        // Parse errors and a non-object root both end up as Result.failure rather than being
        // thrown to the caller.
        val o = Json.parse(text) as? Map<*, *> ?: throw JsonException("preset is not a JSON object")
        presetFromParsedMap(o)
    }

    /** Whole-catalog envelope. */
    fun encodeCatalog(c: PresetCatalog): String = buildString {
        // The catalog version is written here but decodeCatalog does not read it.
        append("""{"version":$CATALOG_VERSION,""")
        append("\"userPresets\":[")
        c.userPresets.forEachIndexed { i, p ->
            if (i > 0) append(',')
            append(encode(p))
        }
        append("],")
        append("\"order\":[")
        c.order.forEachIndexed { i, id ->
            if (i > 0) append(',')
            append(Json.quote(id))
        }
        append("],")
        append("\"seenBuiltins\":[")
        c.seenBuiltins.forEachIndexed { i, id ->
            if (i > 0) append(',')
            append(Json.quote(id))
        }
        append("]}")
    }

    /** Unknown keys are tolerated; unparseable preset entries are dropped. */
    fun decodeCatalog(text: String): Result<PresetCatalog> = runCatching {
        // Only a top-level parse failure or a non-object root makes the Result a failure.
        val root = Json.parse(text) as? Map<*, *> ?: throw JsonException("catalog is not a JSON object")
        // A missing or non-array userPresets value yields an empty list, not an error.
        val userPresets = (root["userPresets"] as? List<*>).orEmpty().mapNotNull { item ->
            (item as? Map<*, *>)?.let { m -> runCatching { presetFromParsedMap(m) }.getOrNull() }
        }
        PresetCatalog(
            userPresets = userPresets,
            order = (root["order"] as? List<*>).orEmpty().filterIsInstance<String>(),
            seenBuiltins = (root["seenBuiltins"] as? List<*>).orEmpty().filterIsInstance<String>().toSet(),
        )
    }

    const val CATALOG_VERSION = 1

}
