package dev.timefield.app.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test fun parsesEveryValueKindAndRejectsMalformedText() {
        assertEquals(
            mapOf("a" to listOf(1.0, -2.5e-3, true, false, null, "q\"\u00e9/\n"), "b" to emptyMap<String, Any?>()),
            Json.parse(""" { "a" : [1, -2.5E-3, true, false, null, "q\"\u00e9\/\n"], "b": {} } """),
        )
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "{\"a\":1,}", "01x", "-", "\"open", "tru", "1 2", "\"\\x\"")) {
            assertThrows(bad, JsonException::class.java) { Json.parse(bad) }
        }
        val nasty = "a\\b\"c\n\t\u0001☃"
        assertEquals("\"a\\\\b\\\"c\\n\\t\\u0001☃\"", Json.quote(nasty))
        assertEquals(nasty, Json.parse(Json.quote(nasty)))
    }
}
