package net.draronia.wonderlondon.ui

/** Состояние одной ИЛУ для UI (по nodeId). */
data class IluNodeUi(
    val nodeId: String = "—",
    val firmware: String = "—",
    val online: Boolean = false,
    val profile: String = "",
    val ledState: String = "—",
    val v: Float = 0f,
    val a: Float = 0f,
    val gridCharge: Boolean = false,
    val gridPresent: Boolean = false,
    val ldrRaw: Int = -1,
    val watchdog: Boolean = false,
    val testActive: Boolean = false,
    val testMode: String = "discharge",
    val testSamples: Int = 0,
    val lastSeen: String = "",
)
