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
    val th: Th = Th(),
    val sw: Sw = Sw(),
    val ts: String? = null,
) {
    /** Umbrales del cargador (V). */
    data class Th(val lo: Float = 0f, val hi: Float = 0f)

    /** Estado de los interruptores del nodo; senPct null = sensor sin calibrar. */
    data class Sw(
        val s1: Boolean = false,
        val s2: Boolean = false,
        val s3: Boolean = false,
        val home: Boolean = false,
        val powerSave: Boolean = false,
        val senPct: Int? = null,
    )

    /** Estado de la batería por tensión (mismos umbrales que [batteryState]). */
    val state: String get() = batteryState(v)

    /** Potencia instantánea (W). */
    val power: Float get() = v * a

    // Baterías del perfil ("🔋N bat"); sin perfil cuenta como una sola.
    private val batteries: Int
        get() = Regex("(\\d+) bat").find(profile)?.groupValues?.get(1)?.toIntOrNull() ?: 1

    /** SoC (%) por tensión de celda: 3.0 V = 0 %, 3.55 V = 100 % (misma heurística que el SOH). */
    val soc: Float get() = ((v / batteries - 3.0f) / 0.55f * 100f).coerceIn(0f, 100f)

    /** SoH (%) del modelo, con techo 95 %. */
    val soh: Float get() = soc.coerceAtMost(95f)

    /** Punto de estado en el selector. */
    val emoji: String get() = if (online) "🟢" else "🔴"
}
