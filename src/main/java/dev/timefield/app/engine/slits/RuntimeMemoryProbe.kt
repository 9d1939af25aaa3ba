package dev.timefield.app.engine.slits

/** The JVM heap still claimable: max heap minus what is in use now. */
object RuntimeMemoryProbe : MemoryProbe {
    override fun availableBytes(): Long {
        val rt = Runtime.getRuntime()
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
    }
}
