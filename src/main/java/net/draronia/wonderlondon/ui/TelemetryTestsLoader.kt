package net.draronia.wonderlondon.ui

import org.json.JSONArray

/** Historial de ensayos de un nodo. */
private class TelemetryTestsLoader(private val api: IluApi, private val id: String) {
    /**
     * Loads the test history for the node id fixed at construction; the raw JSON array is left
     * unparsed here.
     */
    suspend fun load(): JSONArray = api.testsFor(id)
}
