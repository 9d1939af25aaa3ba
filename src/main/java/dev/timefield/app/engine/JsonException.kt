package dev.timefield.app.engine

/** Malformed JSON text, or JSON of a shape the reader does not accept. */
class JsonException(message: String) : Exception(message)
