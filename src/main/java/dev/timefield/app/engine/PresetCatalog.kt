package dev.timefield.app.engine

/**
 * Pure preset-catalog bookkeeping: user presets, the display order of preset ids, and the
 * set of built-in ids already seen ([seenBuiltins]). Built-ins are passed in where needed
 * rather than stored. Every operation returns a new catalog.
 */
data class PresetCatalog(
    val userPresets: List<Preset>,
    val order: List<String>,
    val seenBuiltins: Set<String>,
) {
    companion object {
        /**
         * Initial catalog: no user presets, all built-ins in their declared order, none seen.
         */
        fun seeded(builtIns: List<Preset>) =
            PresetCatalog(emptyList(), builtIns.map { it.id }, emptySet())
    }

    /** Built-ins and user presets (user presets win on equal ids), in [order] first, then the rest. */
    fun display(builtIns: List<Preset>): List<Preset> {
        val byId = LinkedHashMap<String, Preset>()
        builtIns.forEach { byId[it.id] = it }
        // User presets go in after built-ins, so they replace any entry with the same id yet keep
        // the built-in's original position.
        userPresets.forEach { byId[it.id] = it }

        val out = ArrayList<Preset>(byId.size)
        val used = HashSet<String>()
        for (id in order) {
            val preset = byId[id] ?: continue
            // Ids with no matching preset are skipped, and an id repeated in order is emitted only
            // once.
            if (used.add(id)) out += preset
        }
        // Items absent from order are appended in insertion order.
        for (p in byId.values) if (used.add(p.id)) out += p
        return out
    }

    /**
     * Nothing checks whether the id already exists; a repeated id shows up once in display, where
     * the later user preset wins.
     */
    fun add(p: Preset): PresetCatalog = copy(
        userPresets = userPresets + p,
        order = order + p.id,
    )

    /** Copies the user or built-in preset [id] as a new user preset; unknown ids leave the catalog unchanged. */
    fun duplicate(id: String, newId: String, newName: String, builtIns: List<Preset>): PresetCatalog {
        val src = userPresets.firstOrNull { it.id == id }
            ?: builtIns.firstOrNull { it.id == id }
            ?: return this
        val copyP = src.copy(newId, newName, false, "")
        // indexOf finds the first occurrence, so the copy lands after the earliest entry for id.
        val at = order.indexOf(id)
        // Insert right after the source when it is in the order, otherwise at the end.
        val newOrder = if (at >= 0) order.toMutableList().also { it.add(at + 1, newId) }
        else order + newId
        return copy(userPresets = userPresets + copyP, order = newOrder)
    }

    /** Renames a user preset; unknown ids leave the catalog unchanged. */
    fun rename(id: String, newName: String): PresetCatalog = if (userPresets.none { it.id == id }) this
    else copy(userPresets = userPresets.map { if (it.id == id) it.copy(name = newName) else it })

    /**
     * Removes a user preset and its order entry; unknown ids leave the catalog unchanged.
     */
    fun delete(id: String): PresetCatalog {
        // Built-in ids never match here, so built-ins cannot be deleted and the same instance
        // comes back.
        if (userPresets.none { it.id == id }) return this
        return copy(userPresets = userPresets.filterNot { it.id == id }, order = order - id)
    }

    /** Swaps [id] with the entry [delta] positions away in the displayed list; out-of-range moves are ignored. */
    fun move(id: String, delta: Int, builtIns: List<Preset>): PresetCatalog {
        val ids = display(builtIns).map { it.id }.toMutableList()
        val i = ids.indexOf(id)
        val j = i + delta
        if (i < 0 || j !in ids.indices) return this
        // The right side reads ids[j] before also() overwrites it, so the two entries trade
        // places.
        ids[i] = ids[j].also { ids[j] = ids[i] }
        // Order becomes the whole displayed id list, so stale ids drop out and every shown preset
        // now has an entry.
        return copy(order = ids)
    }

    /**
     * Records [builtInId] in [seenBuiltins]; returns this catalog if it is already there.
     */
    fun markSeen(builtInId: String): PresetCatalog =
        if (builtInId in seenBuiltins) this else copy(seenBuiltins = seenBuiltins + builtInId)
}
