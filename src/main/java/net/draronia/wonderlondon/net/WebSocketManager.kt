package net.draronia.wonderlondon.net

/**
 * Global WebSocket manager for the app.
 * Handles the connection lifecycle.
 */
object WebSocketManager {
    private var client: WebSocketClient? = null
    
    fun connect(baseUrl: String, token: String = ""): WebSocketClient {
        // Any previous client is closed first, so at most one socket is held here; holders of the
        // old client keep a dead instance.
        disconnect()
        client = WebSocketClient(baseUrl, token)
        // The fresh client is started before return, but isConnected stays false until the server
        // accepts.
        client!!.connect()
        return client!!
    }
    
    fun disconnect() {
        client?.disconnect()
        client = null
    }
    
    fun getClient(): WebSocketClient? = client
}
