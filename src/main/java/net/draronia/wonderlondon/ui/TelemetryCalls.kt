package net.draronia.wonderlondon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// ── Llamadas de la pantalla de telemetría al Cockpit (vía [IluApi]) ──

/** Flota actual (bloqueante: llamar desde Dispatchers.IO). */
internal fun fetchNodes(api: IluApi): List<IluNodeUi> = api.fleet()

/** Ensayos del nodo, el más reciente primero (bloqueante: llamar desde Dispatchers.IO). */
internal fun fetchRecs(api: IluApi, id: String): JSONArray = api.testsFor(id)

/** Dispara un test de batería; la ventana llega en segundos y el Cockpit la espera en ms. */
internal suspend fun runBatteryTest(api: IluApi, id: String, mode: String, windowS: Int): String =
    withContext(Dispatchers.IO) { api.triggerTest(id, mode, windowS * 1000) }

/** Arma el modo security del nodo por 60 min; la respuesta correcta empieza con "🛡️". */
internal suspend fun sendSecurityTest(api: IluApi, id: String): String =
    withContext(Dispatchers.IO) { api.armSecurity(id, 60) }
