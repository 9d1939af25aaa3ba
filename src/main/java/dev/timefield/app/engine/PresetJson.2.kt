package dev.timefield.app.engine

import dev.timefield.app.ui.SoundSettings

/**
 * Each key is read on its own: a missing key or a value of the wrong type yields that field's
 * default rather than failing the whole preset.
 */
fun presetFromParsedMap(m: Map<*, *>): Preset {
    fun str(k: String, d: String): String = m[k] as? String ?: d
    // Only Double values count as numbers here; an Int or Long under the key falls back to the
    // default. The Float narrowing drops precision.
    fun f(k: String, d: Float): Float = (m[k] as? Double)?.toFloat() ?: d
    // Double.toInt truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2, NaN gives 0,
    // 1e12 gives Int.MAX_VALUE.
    fun i(k: String, d: Int): Int = (m[k] as? Double)?.toInt() ?: d
    // Only a real Boolean is accepted; the string "true" reads as the default.
    fun b(k: String, d: Boolean): Boolean = m[k] as? Boolean ?: d

    // Legacy "SCROLL" scan mode loads as continuous CLASSIC.
    val legacyScroll = m["scanMode"] == "SCROLL"
    // A legacy SCROLL preset is continuous even if it also stores "continuous": false.
    return Preset(
        id = str("id", ""),
        name = str("name", "Untitled"),
        builtIn = b("builtIn", false),
        sceneHint = str("sceneHint", ""),
        scanMode = if (legacyScroll) ScanMode.CLASSIC else enumOrDefault(m["scanMode"], ScanMode.OUTWARD),
        continuous = legacyScroll || b("continuous", false),
        sourceMode = enumOrDefault(m["sourceMode"], SourceMode.MIRRORED),
        line = ScanLine(
            origin = Vec2(f("originX", 0.5f), f("originY", 0.5f)),
            tangent = Vec2(f("tangentX", 0f), f("tangentY", 1f)),
        ),
        sourceOffsetS = f("sourceOffsetS", 0f),
        slitWidth = f("slitWidth", 0.01f),
        slitSoftness = f("slitSoftness", 0f),
        speedsLinked = b("speedsLinked", true),
        speedA = f("speedA", 0.10f),
        speedB = f("speedB", 0.10f),
        compositeMode = enumOrDefault(m["compositeMode"], CompositeMode.REPLACE),
        opacity = f("opacity", 1f),
        completionPolicy = enumOrDefault(m["completionPolicy"], CompletionPolicy.STOP),
        rotationContinuity = enumOrDefault(m["rotationContinuity"], RotationContinuity.STRICT),
        smoothing = b("smoothing", false),
        canvasResolution = enumOrDefault(m["canvasResolution"], CanvasResolution.NATIVE),
        // slitShape is looked up as a Waveform enum name; anything missing
        // or unknown reads as null (off).
        slitShape = waveformOrNull(m["slitShape"]),
        shapeDepth = f("shapeDepth", 0.05f),
        shapeSpatialFreq = f("shapeSpatialFreq", 2f),
        waveSpeed = f("waveSpeed", 0f),
        envFalloff = f("envFalloff", 0f),
        mirrored = b("mirrored", false),
        breatheRate = f("breatheRate", 0f),
        motionSmoothing = f("motionSmoothing", 0f),
        deviceMotionEnabled = b("deviceMotionEnabled", false),
        jiggleEnabled = b("jiggleEnabled", false),
        jiggleSensitivity = f("jiggleSensitivity", 0f),
        tiltMoveEnabled = b("tiltMoveEnabled", false),
        moveSensitivity = f("moveSensitivity", 0f),
        lineLfoDriftEnabled = b("lineLfoDriftEnabled", false),
        lineLfoDriftWaveform = enumOrDefault(m["lineLfoDriftWaveform"], Waveform.SINE),
        lineLfoDriftRateHz = f("lineLfoDriftRateHz", 0f),
        lineLfoDriftDepth = f("lineLfoDriftDepth", 0f),
        lineLfoRotateEnabled = b("lineLfoRotateEnabled", false),
        lineLfoRotateWaveform = enumOrDefault(m["lineLfoRotateWaveform"], Waveform.SINE),
        lineLfoRotateRateHz = f("lineLfoRotateRateHz", 0f),
        lineLfoRotateDepth = f("lineLfoRotateDepth", 0f),
        // Sound settings are nested under "sound"; absent (or not a map)
        // reads as null.
        sound = (m["sound"] as? Map<*, *>)?.let { soundFromParsedMap(it) },
        schemaVersion = i("schemaVersion", 1),
    )
}

/**
 * Same defensive parse as every other field here: anything missing/unparseable
 * falls back to [SoundSettings]'s own default, never throws.
 */
private fun soundFromParsedMap(m: Map<*, *>): SoundSettings {
    fun f(k: String, dv: Float): Float = (m[k] as? Double)?.toFloat() ?: dv
    fun i(k: String, dv: Int): Int = (m[k] as? Double)?.toInt() ?: dv
    fun b(k: String, dv: Boolean): Boolean = m[k] as? Boolean ?: dv

    // Built once so every missing or mistyped key takes that field's constructor default, e.g. an
    // absent "bpm" gets d.bpm.
    val d = SoundSettings()
    return SoundSettings(
        pitchLowHz = f("pitchLowHz", d.pitchLowHz),
        pitchHighHz = f("pitchHighHz", d.pitchHighHz),
        scale = enumOrDefault(m["scale"], d.scale),
        rootSemitone = i("rootSemitone", d.rootSemitone),
        gamma = f("gamma", d.gamma),
        gate = f("gate", d.gate),
        columnsPerSecond = f("columnsPerSecond", d.columnsPerSecond),
        lockToScanDuration = b("lockToScanDuration", d.lockToScanDuration),
        stereoWidth = f("stereoWidth", d.stereoWidth),
        rotateScore90 = b("rotateScore90", d.rotateScore90),
        temporalPlayback = b("temporalPlayback", d.temporalPlayback),
        reversePitchAxis = b("reversePitchAxis", d.reversePitchAxis),
        transposeSemitones = f("transposeSemitones", d.transposeSemitones),
        delayEnabled = b("delayEnabled", d.delayEnabled),
        delayTimeMs = f("delayTimeMs", d.delayTimeMs),
        delayFeedback = f("delayFeedback", d.delayFeedback),
        delayMix = f("delayMix", d.delayMix),
        reverbEnabled = b("reverbEnabled", d.reverbEnabled),
        reverbRoomSize = f("reverbRoomSize", d.reverbRoomSize),
        reverbDamping = f("reverbDamping", d.reverbDamping),
        reverbMix = f("reverbMix", d.reverbMix),
        smoothingMs = f("smoothingMs", d.smoothingMs),
        attackMs = f("attackMs", d.attackMs),
        releaseMs = f("releaseMs", d.releaseMs),
        tone = f("tone", d.tone),
        maxVoices = i("maxVoices", d.maxVoices),
        voiceStickiness = f("voiceStickiness", d.voiceStickiness),
        glideMs = f("glideMs", d.glideMs),
        arpEnabled = b("arpEnabled", d.arpEnabled),
        bpm = f("bpm", d.bpm),
        arpDivision = enumOrDefault(m["arpDivision"], d.arpDivision),
        arpMode = enumOrDefault(m["arpMode"], d.arpMode),
        gateLength = f("gateLength", d.gateLength),
    )
}

/**
 * Matching is exact and case-sensitive, so "sine" does not match "SINE"; no fallback waveform is
 * substituted, unlike enumOrDefault.
 */
private fun waveformOrNull(raw: Any?): Waveform? {
    val name = raw as? String ?: return null
    return Waveform.entries.firstOrNull { it.name == name }
}

private inline fun <reified E : Enum<E>> enumOrDefault(
    raw: Any?,
    default: E,
): E {
    // Unlike enumValueOf, an unknown or wrongly cased name returns default instead of throwing; a
    // non-string value does too.
    val name = raw as? String ?: return default
    return enumValues<E>().firstOrNull { it.name == name } ?: default
}
