/*
 * Keeps the preset catalog in memory as a StateFlow and mirrors each accepted change to
 * presets.json in dir. load runs its body at most once: on the io dispatcher it decodes the saved
 * file, or writes the current catalog when the file is absent. Every edit goes through mutate,
 * which holds the mutex, writes the file first and only then publishes the new catalog. A failed
 * write leaves the catalog unchanged and sets persistFailedNotice.
 */
package dev.timefield.app.preset

import dev.timefield.app.engine.BuiltInPresets
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.PresetCatalog
import dev.timefield.app.engine.PresetJson
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists preset edits to a local JSON file. On a corrupt saved file it falls back to
 * the built-in seed and overwrites the file with it.
 */
class PresetStore(
    private val dir: File,
    private val builtIns: List<Preset> = BuiltInPresets.all,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val file = File(dir, "presets.json")
    private val mutex = Mutex()
    /**
     * Set to true before any file work, so later calls return at once even if the first load
     * threw.
     */
    private var loaded = false

    /**
     * Starts from the built-in seed, so catalog has a value before load finishes.
     */
    private val _catalog = MutableStateFlow(PresetCatalog.seeded(builtIns))
    val catalog: StateFlow<PresetCatalog> = _catalog.asStateFlow()
    private val _persistFailedNotice = MutableStateFlow<String?>(null)
    val persistFailedNotice: StateFlow<String?> = _persistFailedNotice.asStateFlow()

    suspend fun load() = mutex.withLock {
        if (loaded) return@withLock
        loaded = true
        withContext(io) {
            // A missing file receives the current catalog: the seed, or any edits made before
            // load.
            if (!file.exists()) {
                persist(_catalog.value)
                return@withContext
            }
            _catalog.value = PresetJson.decodeCatalog(file.readText()).getOrElse {
                PresetCatalog.seeded(builtIns).also { c -> _catalog.value = c; persist(c) }
            }
        }
    }

    private suspend fun mutate(f: (PresetCatalog) -> PresetCatalog) = mutex.withLock {
        val next = f(_catalog.value)
        // Equal results skip both the write and the publish, so an edit that changes nothing costs
        // no IO.
        if (next != _catalog.value) {
            // On success any earlier failure notice is cleared; only IOException is caught.
            try { withContext(io) { persist(next) }; _catalog.value = next; _persistFailedNotice.value = null }
            catch (e: IOException) { _persistFailedNotice.value = "Preset save failed" }
        }
    }

    suspend fun saveCurrent(p: Preset) = mutate { it.add(p) }
    suspend fun duplicate(id: String) = mutate { c ->
        val src = c.display(builtIns).find { it.id == id } ?: return@mutate c
        c.duplicate(id, freshId(), src.name + " copy", builtIns)
    }
    suspend fun rename(id: String, newName: String) = mutate { it.rename(id, newName) }
    suspend fun delete(id: String) = mutate { it.delete(id) }
    suspend fun move(id: String, delta: Int) = mutate { it.move(id, delta, builtIns) }
    suspend fun markSeen(builtInId: String) = mutate { it.markSeen(builtInId) }

    /**
     * Reads without the mutex and returns null when the id is not in the display list.
     */
    fun exportJson(id: String): String? = _catalog.value.display(builtIns).find { it.id == id }?.let(PresetJson::encode)

    suspend fun importJson(text: String): Result<Preset> = PresetJson.decode(text).map { imported ->
        val fresh = imported.copy(id = freshId(), builtIn = false, sceneHint = "")
        // The returned Result is still success if this save fails, and only persistFailedNotice
        // reports it.
        mutate { it.add(fresh) }
        fresh
    }

    private fun freshId(): String = "user." + UUID.randomUUID()

    // Writes to a temp file first, then moves it over the real file.
    private fun persist(c: PresetCatalog) {
        // Uses a fixed temp name in the same dir, so the move stays within one directory.
        val tmp = File(dir, "presets.json.tmp")
        tmp.writeText(PresetJson.encodeCatalog(c))
        // Tries an atomic move first and falls back to a replacing move on any exception.
        // IOException from either write propagates to the caller.
        try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE) }
        catch (e: Exception) { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }
}
