package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client shared by every check, capping connect and read at 5 s each.
 */
private val healthClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .build()

/**
 * GET /api/health del cockpit; marca la conexión según responda con éxito. Bloquea: se llama
 * desde Dispatchers.IO, y un fallo de red se propaga para que el llamador marque la desconexión.
 */
internal fun checkConnection(url: String, isConnected: MutableState<Boolean>) {
    val request = Request.Builder()
        .url("$url/api/health")
        .get()
        .build()
    // use closes the response; a non-2xx reply sets false, while an exception leaves the value
    // untouched.
    isConnected.value = healthClient.newCall(request).execute().use { it.isSuccessful }
}
