package dev.timefield.app.engine

/**
 * Equals the schemaVersion assumed for presets that store none.
 */
const val PRESET_SCHEMA_VERSION = 1
