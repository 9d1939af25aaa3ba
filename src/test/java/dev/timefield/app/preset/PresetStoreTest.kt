/*
 * Tests a preset store that keeps its catalog in a folder and shows user presets mixed with the
 * built-ins. Every test builds its store through store(), which loads the catalog before
 * returning, and reads results through shown() or ids(). A second store on the same folder checks
 * what was actually written to disk. The tests cover saving and reloading user presets, renaming,
 * duplicating, moving and deleting them, protecting built-ins, JSON export and import with
 * fallback for each field, and recovery from a corrupt catalog file.
 */
package dev.timefield.app.preset

import dev.timefield.app.engine.BuiltInPresets
import dev.timefield.app.engine.JsonException
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.SoundScale
import dev.timefield.app.ui.SoundSettings
import dev.timefield.app.ui.applySoundTo
import dev.timefield.app.ui.presetFromControls
import dev.timefield.app.ui.toControlsState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PresetStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Dispatchers.Unconfined starts IO work on the calling thread instead of a pool, and load() is
     * run to completion here, so each store hands a loaded catalog to the test.
     */
    private fun store() = PresetStore(tmp.root, io = Dispatchers.Unconfined).also { runBlocking { it.load() } }
    /**
     * The catalog decides the display order of built-ins and user presets; a fresh store shows
     * exactly BuiltInPresets.all in its own order.
     */
    private fun PresetStore.shown(): List<Preset> = catalog.value.display(BuiltInPresets.all)
    private fun PresetStore.ids() = shown().map { it.id }

    /**
     * The name holds a quote, a newline, a backslash and non-ASCII characters, so the equality
     * check after reload shows that they survive the on-disk encoding.
     */
    private val mine = presetFromControls(
        "user.a", "Say \"hi\"\n\\ é ☃", false, "",
        ControlsState(scanMode = ScanMode.INWARD, speedA = 0.3f, lineLfoDriftEnabled = true, lineLfoDriftDepth = 0.2f),
        ScanLine.vertical(0.3f),
        SoundSettings(scale = SoundScale.DORIAN, bpm = 120f),
    )

    @Test fun userPresetsAreSavedReloadedAndEdited() = runBlocking {
        val s = store()
        s.saveCurrent(mine)
        // A second store on the same folder reads the same preset back from disk.
        val r = store()
        // single fails if the id is missing or appears twice, so this also checks that reloading
        // does not duplicate the entry.
        val back = r.shown().single { it.id == "user.a" }
        assertEquals(mine, back)
        assertEquals(0.3f, back.toControlsState(ControlsState()).speedA, 0f)

        // The copy takes its name from the renamed preset plus " copy" and is placed directly
        // after the original in display order.
        r.rename("user.a", "Renamed")
        r.duplicate("user.a")
        val ids = r.ids()
        val copy = r.shown()[ids.indexOf("user.a") + 1]
        assertEquals("Renamed copy", copy.name)
        assertTrue(copy.id.startsWith("user."))

        val before = ids.indexOf("user.a")
        // A delta of -1 moves the preset one place earlier in the order.
        r.move("user.a", -1)
        assertEquals(before - 1, r.ids().indexOf("user.a"))
        r.delete("user.a")
        assertTrue("user.a" !in r.ids())
        // A fresh store on the same folder shows the same order, so rename, duplicate, move and
        // delete were all persisted.
        assertEquals(r.ids(), store().ids())
    }

    @Test fun builtInsAreShownAndProtected() = runBlocking {
        val s = store()
        val builtInIds = BuiltInPresets.all.map { it.id }
        assertEquals(builtInIds, s.ids())
        assertTrue(BuiltInPresets.all.all { it.builtIn })
        val id = builtInIds.first()
        // Delete and rename on a built-in id leave the shown list identical to the seed list.
        s.delete(id)
        s.rename(id, "Mine now")
        assertEquals(BuiltInPresets.all, s.shown())
        // Duplicating a built-in gives an editable user copy.
        s.duplicate(id)
        // The copy lands directly after the built-in it came from, which is first, so its index is
        // 1.
        val copy = s.shown()[1]
        assertEquals(false, copy.builtIn)
        assertEquals(s.catalog.value.userPresets, listOf(copy))
    }

    /**
     * Both a user preset and a built-in go through export and import; each import gets a new user
     * id.
     */
    @Test fun exportedJsonImportsBackAsAnEqualUserPreset() = runBlocking {
        val s = store()
        s.saveCurrent(mine)
        for (src in listOf(mine, BuiltInPresets.all.first())) {
            val json = s.exportJson(src.id)!!
            val imported = s.importJson(json).getOrThrow()
            assertTrue(imported.id.startsWith("user.") && imported.id != src.id)
            // Only id, builtIn and sceneHint may differ after import; copying them back from the
            // source must give an equal preset.
            assertEquals(src, imported.copy(id = src.id, builtIn = src.builtIn, sceneHint = src.sceneHint))
            assertTrue(imported in s.shown())
        }
        // An unknown id exports nothing rather than throwing.
        assertNull(s.exportJson("nope"))
    }

    @Test fun malformedOrPartialJsonIsHandledPerField() = runBlocking {
        val s = store()
        assertTrue(s.importJson("{\"name\": \"x\",").exceptionOrNull() is JsonException)
        // A truncated object and a top-level array both fail as JsonException, while a well-formed
        // value the preset rejects fails as IllegalArgumentException.
        assertTrue(s.importJson("[1, 2]").exceptionOrNull() is JsonException)
        // A value the preset rejects fails the import as a whole.
        assertTrue(s.importJson("{\"speedA\": -1}").exceptionOrNull() is IllegalArgumentException)

        // Missing keys and wrong types fall back per field; legacy SCROLL loads as continuous classic.
        val p = s.importJson(
            """{"name":"Part","scanMode":"SCROLL","speedA":0.3,"slitWidth":"wide","slitShape":"BOGUS",
               "sound":{"bpm":1000,"scale":"MINOR","gate":true}}""",
        ).getOrThrow()
        // Here "slitWidth" is a string and "slitShape" is an unknown name, so each falls back on
        // its own: width 0.01, shape null. The missing origin line becomes the vertical line at
        // 0.5, and the unknown "gate" key is ignored.
        assertEquals("Part", p.name)
        assertEquals(ScanMode.CLASSIC, p.scanMode)
        assertTrue(p.continuous)
        assertEquals(0.3f, p.speedA, 0f)
        assertEquals(0.01f, p.slitWidth, 0f)
        assertNull(p.slitShape)
        assertEquals(ScanLine.vertical(0.5f), p.originLine)
        // A bpm of 1000 is kept in the preset as written, and only applying the preset limits it
        // to 240.
        assertEquals(SoundSettings(bpm = 1000f, scale = SoundScale.MINOR), p.sound)
        // Applying the preset holds its sound to the panel's range.
        assertEquals(240f, p.applySoundTo(SoundSettings()).bpm, 0f)
        // A preset without sound leaves the given settings unchanged, even a bpm of 1 that lies
        // below the panel's range.
        assertEquals(SoundSettings(bpm = 1f), mine.copy(sound = null).applySoundTo(SoundSettings(bpm = 1f)))
    }

    /**
     * Unparseable catalog text is replaced by the seed catalog of built-ins, and the file is
     * written again in the store's own format.
     */
    @Test fun corruptCatalogFileFallsBackToTheSeedAndIsRewritten() = runBlocking {
        val file = File(tmp.root, "presets.json")
        file.writeText("{ not json")
        val s = store()
        assertEquals(BuiltInPresets.all.map { it.id }, s.ids())
        assertTrue(file.readText().startsWith("{\"version\":"))
        // An entry that does not make a preset is dropped; the rest of the catalog loads.
        file.writeText("""{"userPresets":[{"id":"user.x","speedA":0},{"id":"user.y","name":"Y"}],"order":["user.y"],"seenBuiltins":["builtin.classic"]}""")
        // user.x has speedA 0 and fails to make a preset, so only user.y loads. The order list
        // puts user.y ahead of the built-ins, and seenBuiltins is read back unchanged.
        val r = store()
        assertEquals(listOf("user.y"), r.catalog.value.userPresets.map { it.id })
        assertEquals("user.y", r.ids().first())
        assertEquals(setOf("builtin.classic"), r.catalog.value.seenBuiltins)
    }
}
