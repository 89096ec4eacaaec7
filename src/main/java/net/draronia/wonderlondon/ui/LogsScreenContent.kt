/*
 * Shows an on-screen viewer for the entries kept by AppLogger. LogsScreen owns every piece of
 * screen state and runs a coroutine that refills the entry list through filteredLogs. It hands the
 * same MutableState objects to LogsScreenContent, which draws the toolbar, counters, level chips,
 * search field and list. Buttons, chips and the field write straight into those states: a change
 * to level, query or auto-refresh restarts the loading coroutine, and each new list recomposes the
 * content, which then asks AppLogger for fresh counts.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.draronia.wonderlondon.log.AppLogger

/**
 * Holds the states and colors that LogsScreen has already remembered. A new instance is built on
 * every recomposition of LogsScreen and invoked at once, so it keeps nothing of its own between
 * frames.
 */
internal class LogsScreenContent(
    private val surface: Color,
    private val accent: Color,
    private val listState: LazyListState,
    private val onBack: () -> Unit,
    private val autoRefresh: MutableState<Boolean>,
    private val logs: MutableState<List<AppLogger.LogEntry>>,
    private val filterLevel: MutableState<AppLogger.Level?>,
    private val searchQuery: MutableState<String>,
) {
    /**
     * Reads every state it receives during composition, so a write to any of them from a button,
     * chip or the field recomposes this body.
     */
    @Composable
    internal operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Toolbar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surface)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Botón volver
                Button(
                    onClick = onBack,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151)),
                ) { backButtonContent() }

                // Título
                Text(
                    text = "📋 LOGS DEL SISTEMA",
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )

                // Botones derecha
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Toggling autoRefresh changes a key of the loading effect in LogsScreen.
                    // Switching it off restarts the effect for one last load and then stops;
                    // switching it on restarts the one-second loop. remember keeps a single
                    // handler, which is enough because the captured MutableState is itself
                    // remembered in LogsScreen and never replaced.
                    Button(
                        onClick = remember { autoRefreshClick(autoRefresh) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (autoRefresh.value) Color(0xFF10B981) else Color(0xFF374151),
                        ),
                        contentPadding = PaddingValues(8.dp),
                    ) { refreshButtonContent() }

                    // Empties the logger first and then the shown list. Because logs uses
                    // neverEqualPolicy, assigning an empty list counts as a change even when the
                    // list was already empty, so the stats row re-reads AppLogger and shows the
                    // cleared counts.
                    Button(
                        onClick = remember { clearLogsClick(logs) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
                        contentPadding = PaddingValues(8.dp),
                    ) { clearButtonContent() }
                }
            }

            // Stats Bar
            val stats = AppLogger.getStats()
            // The counts come from AppLogger.getStats() on each recomposition of this body, not
            // from the filtered list, so they cover every entry whatever chip or search is active.
            // With auto-refresh on, they follow each reload.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surface.copy(alpha = 0.5f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                StatBadge("Total", stats.total, Color.White)
                StatBadge("DEBUG", stats.debug, Color(0xFF6B7280))
                StatBadge("INFO", stats.info, Color(0xFF06B6D4))
                StatBadge("WARN", stats.warnings, Color(0xFFF59E0B))
                StatBadge("ERROR", stats.errors, Color(0xFFEF4444))
                StatBadge("CRIT", stats.critical, Color(0xFFDC2626))
            }

            // Filter Chips
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected when filterLevel equals its level, with null meaning ALL.
                // Tapping the selected chip again writes an equal value, which the default
                // structural policy of mutableStateOf ignores, so the effect is not restarted.
                FilterChip("ALL", filterLevel.value == null, remember { filterLevelClick(filterLevel, null) })
                FilterChip(
                    "DEBUG",
                    filterLevel.value == AppLogger.Level.DEBUG,
                    remember { filterLevelClick(filterLevel, AppLogger.Level.DEBUG) },
                )
                FilterChip(
                    "INFO",
                    filterLevel.value == AppLogger.Level.INFO,
                    remember { filterLevelClick(filterLevel, AppLogger.Level.INFO) },
                )
                FilterChip(
                    "WARN",
                    filterLevel.value == AppLogger.Level.WARNING,
                    remember { filterLevelClick(filterLevel, AppLogger.Level.WARNING) },
                )
                FilterChip(
                    "ERROR",
                    filterLevel.value == AppLogger.Level.ERROR,
                    remember { filterLevelClick(filterLevel, AppLogger.Level.ERROR) },
                )
            }

            // Search Field
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = remember { searchQueryChange(searchQuery) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                label = null,
                placeholder = { searchFieldPlaceholder() },
                leadingIcon = null,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = Color(0xFF4B5563),
                ),
            )

            // Logs List
            Spacer(modifier = Modifier.height(8.dp))
            // Rows come from logs.value through logItems. listState is created in LogsScreen, so
            // the scroll position survives recompositions that rebuild this class.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) { logItems(logs) }
        }
    }
}

/**
 * Visor de logs: guarda el estado de la pantalla y rellena la lista con las entradas de
 * [AppLogger] filtradas por nivel y texto; con auto-refresco activo las vuelve a leer cada segundo.
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    // primary fills the Surface behind everything. accent becomes the theme primary and also
    // colors the title and the focused border. surface backs the toolbar and, at half alpha, the
    // stats row.
    val primary = Color(0xFF1B1F2E)
    val accent = Color(0xFFD4AF37)
    val surface = Color(0xFF2A2F45)

    // Auto-refresh starts on, so the screen opens already polling.
    val autoRefresh = remember { mutableStateOf(true) }
    // Cada recarga o borrado cuenta como cambio, aunque la lista filtrada sea igual.
    val logs = remember { mutableStateOf<List<AppLogger.LogEntry>>(emptyList(), neverEqualPolicy()) }
    // null means no level filter. This state and searchQuery are keys of the effect below, so
    // changing either reloads the list.
    val filterLevel = remember { mutableStateOf<AppLogger.Level?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    // Remembered here and passed in, because LogsScreenContent is rebuilt on every recomposition
    // and could not keep the scroll position itself.
    val listState = rememberLazyListState()

    // Se relanza al cambiar el filtro, la búsqueda o el auto-refresco: carga una vez y, mientras
    // el auto-refresco siga activo, recarga cada segundo.
    LaunchedEffect(filterLevel.value, searchQuery.value, autoRefresh.value) {
        // Example: with auto-refresh on, loads happen at 0 s, 1 s, 2 s and so on, until a key
        // changes and Compose cancels this coroutine while it waits in delay. With auto-refresh
        // off, the loop loads once and breaks.
        while (true) {
            logs.value = filteredLogs(filterLevel.value, searchQuery.value)
            if (!autoRefresh.value) break
            delay(1000)
        }
    }

    // Only the primary role is set; every other color role keeps its darkColorScheme default.
    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = primary) {
            // Leer logs aquí recompone el contenido, y sus contadores de AppLogger, en cada cambio.
            logs.value
            // Builds the content object and calls its invoke operator at once through the trailing
            // ().
            LogsScreenContent(surface, accent, listState, onBack, autoRefresh, logs, filterLevel, searchQuery)()
        }
    }
}

// Entradas de AppLogger (la más reciente primero) del nivel dado, si lo hay, cuyo tag o mensaje
// contienen el texto buscado.
private fun filteredLogs(level: AppLogger.Level?, query: String): List<AppLogger.LogEntry> =
    AppLogger.getLogs().filter { entry ->
        (level == null || entry.level == level) &&
            (query.isBlank() ||
                entry.tag.contains(query, ignoreCase = true) ||
                entry.message.contains(query, ignoreCase = true))
    }

@Composable
private fun backButtonContent() {
    Text(text = "←", color = Color.White)
}

/**
 * Returns a handler that flips the flag. The call site builds it once under remember.
 */
private fun autoRefreshClick(autoRefresh: MutableState<Boolean>): () -> Unit = {
    autoRefresh.value = !autoRefresh.value
}

@Composable
private fun refreshButtonContent() {
    // Icon-only content: the button's container color, not this text, shows whether auto-refresh
    // is on.
    Text(text = "🔄", fontSize = 14.sp)
}

private fun clearLogsClick(logs: MutableState<List<AppLogger.LogEntry>>): () -> Unit = {
    AppLogger.clear()
    logs.value = emptyList()
}

@Composable
private fun clearButtonContent() {
    Text(text = "🗑️", fontSize = 14.sp)
}

/**
 * Shows the count above its label, both centered. The given color applies to the count only.
 */
@Composable
private fun StatBadge(label: String, count: Int, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = count.toString(),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(text = label, color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * A plain clickable Text styled as a chip. Modifier order matters here: background and clickable
 * come before padding, so both the colored rounded shape and the tap area include the padding.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) Color(0xFF1B1F2E) else Color.White,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .background(
                if (selected) Color(0xFFD4AF37) else Color(0xFF374151),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * Each chip gets its own handler, bound to one level. Passing null selects ALL.
 */
private fun filterLevelClick(
    filterLevel: MutableState<AppLogger.Level?>,
    level: AppLogger.Level?,
): () -> Unit = {
    filterLevel.value = level
}

/**
 * Every keystroke writes the query, which restarts the effect and refilters at once. For example,
 * typing "net" restarts it three times.
 */
private fun searchQueryChange(searchQuery: MutableState<String>): (String) -> Unit = { text ->
    searchQuery.value = text
}

@Composable
private fun searchFieldPlaceholder() {
    Text(text = "Buscar por tag o mensaje…", color = Color.Gray, fontFamily = FontFamily.Monospace)
}

/**
 * The when has no else branch, so each Level value needs its own color here. The values match the
 * StatBadge colors for the same levels.
 */
private fun levelColor(level: AppLogger.Level): Color = when (level) {
    AppLogger.Level.DEBUG -> Color(0xFF6B7280)
    AppLogger.Level.INFO -> Color(0xFF06B6D4)
    AppLogger.Level.WARNING -> Color(0xFFF59E0B)
    AppLogger.Level.ERROR -> Color(0xFFEF4444)
    AppLogger.Level.CRITICAL -> Color(0xFFDC2626)
}

// Una fila por entrada: hora, nivel, tag y mensaje, con el nivel en su color.
private fun LazyListScope.logItems(logs: MutableState<List<AppLogger.LogEntry>>) {
    // No key is passed, so rows are identified by their position in the list.
    items(logs.value) { entry ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF2A2F45), RoundedCornerShape(6.dp))
                .padding(8.dp),
        ) {
            // Header line: time, the level name colored by levelColor, then the tag. The message
            // sits on its own line below and has no maxLines, so long messages wrap and make the
            // row taller.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = entry.time, color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text(
                    text = entry.level.name,
                    color = levelColor(entry.level),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(text = entry.tag, color = Color(0xFFD4AF37), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Text(text = entry.message, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
