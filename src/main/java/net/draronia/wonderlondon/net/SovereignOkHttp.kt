package net.draronia.wonderlondon.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object SovereignOkHttp {

    // Host del gateway y del cockpit; la propiedad lo apunta a otra máquina (127.0.0.1 en pruebas)
    private val GATEWAY_HOST: String = System.getProperty("buhonet.gateway.host", "192.168.1.92")

    // Certificate pinning
    private val PINNER = CertificatePinner.Builder()
        .add(GATEWAY_HOST, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        .build()

    /**
     * Built on first use. The host and pin are fixed when the object initializes, so a later
     * change to the host property is not seen.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .certificatePinner(PINNER)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * GATEWAY_PORT is declared further down, but as a const it is inlined, so this initializer
     * never sees an unset port.
     */
    private val BASE_URL = "http://$GATEWAY_HOST:$GATEWAY_PORT"

    /**
     * POST /api/v1/worm/seal — sella una operación firmada en el gateway.
     */
    @Throws(IOException::class)
    fun postSignedOperation(payload: String, signatureB64: String): String {
        // Only payload is escaped. signatureB64 goes in raw, so it must hold no quote, backslash
        // or control character; Base64 text has none.
        val json = """
            {
              "event": "MOBILE_OPERATION",
              "operator": "WONDERLONDON",
              "hardware_sku": "REDMAGIC_10_PRO",
              "binary_name": "mobile_signed_op",
              "sha256_hash": "$signatureB64",
              "payload": "${payload.escapeJson()}"
            }
        """.trimIndent()

        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$BASE_URL/api/v1/worm/seal")
            .header("X-BUHONET-Session", sessionToken)
            .post(body)
            .build()

        // A non-2xx reply throws RuntimeException, not IOException, carrying the body text.
        return client.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw RuntimeException("Gateway HTTP ${resp.code}: $text")
            text
        }
    }

    /**
     * This is read on every request, so a token set later applies to the next call.
     */
    private val sessionToken: String
        get() = System.getProperty("buhonet.session.token", "")

    // Escapa barras invertidas, comillas, saltos de línea y demás caracteres de control para
    // incrustar el texto en JSON
    private fun String.escapeJson(): String =
        replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }

    // ── Cockpit local ────────────────────────────────────────────────────────
    private const val GATEWAY_PORT = 8080
    private const val COCKPIT_PORT = 3000
    private val COCKPIT_URL = "http://$GATEWAY_HOST:$COCKPIT_PORT"

    /**
     * GET /api/health del cockpit — verifica disponibilidad local.
     * Devuelve true si el cockpit responde con éxito.
     */
    fun checkCockpitHealth(): Boolean {
        // Any failure, such as a timeout or a refused connection, yields false instead of
        // throwing.
        return try {
            val req = Request.Builder()
                .url("$COCKPIT_URL/api/health")
                .get()
                .build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }

    /**
     * Obtiene el token de sesión del cockpit.
     */
    fun fetchSessionToken(): String? {
        // Returns null on a non-2xx reply, a missing body or any exception.
        return try {
            val req = Request.Builder()
                .url("$COCKPIT_URL/api/token")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (e: Exception) { null }
    }

    val cockpitUrl: String get() = COCKPIT_URL
    val gatewayUrl: String get() = BASE_URL
}
