/*
 * Turns a Preset, and a catalog of presets, into JSON text by plain string building, and reads
 * them back from the map that Json.parse produces. Encoding writes every field under a fixed key,
 * with enums written by their constant name and the optional sound block nested as its own object.
 * Decoding looks up each key on its own and falls back to a per-field default when the key is
 * missing or holds the wrong type. As a result, text written by an older or newer shape still
 * loads. The catalog functions wrap the single-preset pair and add ordering and seen-builtin id
 * lists.
 */
package dev.timefield.app.engine

import dev.timefield.app.ui.SoundSettings

/** Hand-written JSON round-trip for presets and the preset catalog.
 *  [Preset.schemaVersion] records the shape a preset was written in. */
object PresetJson {
    /**
     * Enum fields are written by constant name, and the decoder only matches names exactly.
     * Renaming an enum constant therefore makes stored presets silently load that field's default.
     * String fields go through Json.quote; numbers and booleans are written with Kotlin's own
     * toString.
     */
    fun encode(p: Preset): String = buildString {
        append('{')
        append("\"schemaVersion\":${p.schemaVersion},")
        append("\"id\":${Json.quote(p.id)},")
        append("\"name\":${Json.quote(p.name)},")
        append("\"builtIn\":${p.builtIn},")
        append("\"sceneHint\":${Json.quote(p.sceneHint)},")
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
        // A null slitShape is written as the text "NONE". On load, waveformOrNull turns it back
        // into null only as long as no Waveform constant is actually named NONE.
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
        // The last fixed field has no trailing comma because the optional sound block supplies its
        // own leading comma. Adding a field after this line needs a comma on this one.
        append("\"lineLfoRotateDepth\":${p.lineLfoRotateDepth}")
        // A null sound omits the key entirely, and presetFromParsedMap reads an absent key back as
        // null, so the round trip keeps null.
        p.sound?.let { s ->
            append(",\"sound\":")
            appendSound(s)
        }
        append('}')
    }

    /**
     * Writes the sound settings as a nested object, using the same comma rule as encode: a comma
     * after every field except the last.
     */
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

    /**
     * The only checks that fail the whole decode are an unparseable text and a root that is not an
     * object. Any exception from parsing or from building the Preset is captured by runCatching
     * and returned as a failed Result instead of being thrown.
     */
    fun decode(text: String): Result<Preset> = runCatching {
        val o = Json.parse(text) as? Map<*, *> ?: throw JsonException("preset is not a JSON object")
        presetFromParsedMap(o)
    }

    /** Whole-catalog envelope. */
    fun encodeCatalog(c: PresetCatalog): String = buildString {
        append("""{"version":$CATALOG_VERSION,""")
        append("\"userPresets\":[")
        // A comma is written before every element except the first, so an empty list comes out as
        // [] and a single-element list has no separator.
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
        // Missing or non-list arrays become empty lists. Each preset entry is parsed inside its
        // own runCatching, so a non-object entry, or one whose parse throws, is dropped without
        // losing the others. In "order", non-string items are skipped, and duplicate ids collapse
        // in "seenBuiltins" through toSet. Order ids are not checked against the loaded presets.
        val root = Json.parse(text) as? Map<*, *> ?: throw JsonException("catalog is not a JSON object")
        val userPresets = (root["userPresets"] as? List<*>).orEmpty().mapNotNull { item ->
            (item as? Map<*, *>)?.let { m -> runCatching { presetFromParsedMap(m) }.getOrNull() }
        }
        PresetCatalog(
            userPresets = userPresets,
            order = (root["order"] as? List<*>).orEmpty().filterIsInstance<String>(),
            seenBuiltins = (root["seenBuiltins"] as? List<*>).orEmpty().filterIsInstance<String>().toSet(),
        )
    }

    /**
     * Written into the catalog's "version" key by encodeCatalog.
     */
    const val CATALOG_VERSION = 1

}

/**
 * Builds a Preset from a parsed map without throwing on bad field types. Every cast uses as?, so a
 * wrong type behaves exactly like a missing key. Numbers are only accepted when they arrive as
 * Double. The i helper truncates toward zero, so a stored 2.9 reads as 2 and -1.5 reads as -1.
 */
fun presetFromParsedMap(m: Map<*, *>): Preset {
    fun str(k: String, d: String): String = m[k] as? String ?: d
    fun f(k: String, d: Float): Float = (m[k] as? Double)?.toFloat() ?: d
    fun i(k: String, d: Int): Int = (m[k] as? Double)?.toInt() ?: d
    fun b(k: String, d: Boolean): Boolean = m[k] as? Boolean ?: d

    // Legacy "SCROLL" scan mode loads as continuous CLASSIC.
    val legacyScroll = m["scanMode"] == "SCROLL"
    // A preset without "schemaVersion" takes PRESET_SCHEMA_VERSION, so it is treated as already
    // written in the current shape. With no position keys, the scan line defaults to origin (0.5,
    // 0.5) and tangent (0, 1).
    return Preset(
        id = str("id", ""),
        name = str("name", "Untitled"),
        builtIn = b("builtIn", false),
        sceneHint = str("sceneHint", ""),
        scanMode = if (legacyScroll) ScanMode.CLASSIC else enumOrDefault(m["scanMode"], ScanMode.OUTWARD),
        continuous = legacyScroll || b("continuous", false),
        sourceMode = enumOrDefault(m["sourceMode"], SourceMode.MIRRORED),
        originLine = ScanLine(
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
        schemaVersion = i("schemaVersion", PRESET_SCHEMA_VERSION),
    )
}

/**
 * Same defensive parse as every other field here: anything missing/unparseable
 * falls back to [SoundSettings]'s own default, never throws.
 */
private fun soundFromParsedMap(m: Map<*, *>): SoundSettings {
    // These are the same lenient readers as in presetFromParsedMap: the value must be a Double or
    // a Boolean, or the given default is used.
    fun f(k: String, dv: Float): Float = (m[k] as? Double)?.toFloat() ?: dv
    fun i(k: String, dv: Int): Int = (m[k] as? Double)?.toInt() ?: dv
    fun b(k: String, dv: Boolean): Boolean = m[k] as? Boolean ?: dv

    // The fallbacks come from a default-constructed SoundSettings. Changing a default in that
    // class therefore also changes what older files, which lack that key, load as.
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
 * Unlike enumOrDefault, this returns null for a non-string or an unrecognised name rather than a
 * fixed default. That null is how slitShape represents "off".
 */
private fun waveformOrNull(raw: Any?): Waveform? {
    val name = raw as? String ?: return null
    return Waveform.entries.firstOrNull { it.name == name }
}

/**
 * The reified type parameter is what lets enumValues list the constants of E at run time. Matching
 * is exact and case-sensitive: for scanMode, "Classic" finds no constant and yields the OUTWARD
 * default rather than CLASSIC.
 */
private inline fun <reified E : Enum<E>> enumOrDefault(
    raw: Any?,
    default: E,
): E {
    val name = raw as? String ?: return default
    return enumValues<E>().firstOrNull { it.name == name } ?: default
}
