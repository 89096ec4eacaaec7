package net.draronia.wonderlondon.ui

/** Carga la flota de nodos desde [IluApi]. */
private class TelemetryFleetLoader(
    private val api: IluApi,
) {
    /**
     * Suspends until the API returns the fleet, so call it from a coroutine, never from
     * composition.
     */
    suspend fun load(): List<IluNodeUi> = api.fleet()
}
