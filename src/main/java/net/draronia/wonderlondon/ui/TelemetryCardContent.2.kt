package net.draronia.wonderlondon.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenido de la tarjeta SEC: genera la bitácora de alumbrado y señalética
 * de emergencia para el nodo seleccionado. El botón solo se habilita con el
 * nodo en línea y sin otra generación en curso.
 */
@Composable
internal fun ColumnScope.TelemetryCardContent(node: IluNodeUi?, error: Color, secBusy: MutableState<Boolean>, scope: CoroutineScope, selectedId: MutableState<String>, api: IluApi, secResult: MutableState<String>) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("📋 BITÁCORA SEC RIC N° 08", color = Color(0xFF7DB8FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("Art. 6.10 · DS 8/2019", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        Text(
            "Registro oficial de alumbrado y señalética de emergencia — autollenado con telemetría real del nodo + config administrativa. Se sella en WORM.",
            color = Color.Gray,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Read during composition because a composition local cannot be read inside the click
        // lambda.
        val secCtx = LocalContext.current
        // A null node counts as offline.
        val nodeOnline = node?.online == true
        Button(
            onClick = {
                val currentNode = selectedId.value
                secBusy.value = true
                scope.launch {
                    // Two nested tries: the outer one turns a failed URL request into "Error: …",
                    // and the inner one keeps the sealed-log message and URL when no app can open
                    // it.
                    secResult.value = try {
                        // Uses the id read at click time, so a selection change while waiting does
                        // not change which node is requested.
                        val url = api.secDashboardUrl(currentNode)
                        try {
                            // NEW_TASK is added because the composition context need not be an
                            // Activity, and starting an activity from a non-Activity context
                            // requires it.
                            secCtx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                            "Bitácora pre-llenada y sellada en WORM: $url"
                        } catch (_: Exception) {
                            "Bitácora sellada en WORM, pero no hay navegador disponible en este dispositivo para abrirla. URL: $url"
                        }
                    } catch (e: Exception) { "Error: ${e.message}" }
                    // Reached after every Exception outcome, since each failure becomes result
                    // text; without it the button would stay disabled.
                    secBusy.value = false
                }
            },
            enabled = !secBusy.value && nodeOnline,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B5CAD)),
        ) {
            if (secBusy.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("📋 GENERAR BITÁCORA SEC", fontWeight = FontWeight.Bold, fontSize = 11.sp)
        }
        if (!nodeOnline) {
            Text("⚠️ nodo offline — sin telemetría fresca para la bitácora", color = error, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        // The initial empty result shows nothing.
        if (secResult.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(secResult.value, color = Color.White, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
