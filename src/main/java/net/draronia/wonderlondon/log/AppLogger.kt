package net.draronia.wonderlondon.log

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro central de la app: guarda las entradas en memoria para el visor de logs, las copia a
 * `android.util.Log` y, tras [init], las añade a un fichero en la carpeta dada.
 */
object AppLogger {

    enum class Level { DEBUG, INFO, WARNING, ERROR, CRITICAL }

    data class LogEntry(
        val timestamp: Long,
        val level: Level,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null,
    ) {
        /**
         * A new formatter per read, as SimpleDateFormat is not thread-safe; time is in the default
         * time zone, e.g. 09:05:03.007.
         */
        val time: String get() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(timestamp))
    }

    data class Stats(
        val total: Int,
        val debug: Int,
        val info: Int,
        val warnings: Int,
        val errors: Int,
        val critical: Int,
    )

    private const val LOG_FILE = "wonderlondon.log"

    /**
     * Guarded by synchronized(this); never trimmed, so it grows until clear().
     */
    private val entries = ArrayList<LogEntry>()
    private var logFile: File? = null

    /**
     * Before init, entries still go to memory and Logcat, but no file is written.
     */
    fun init(dir: File) {
        logFile = File(dir, LOG_FILE)
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(Level.DEBUG, tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(Level.INFO, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Level.WARNING, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Level.ERROR, tag, message, throwable)

    private fun log(level: Level, tag: String, message: String, throwable: Throwable?) {
        val entry = LogEntry(System.currentTimeMillis(), level, tag, message, throwable)
        // The list add and the file append share one lock, so both keep the same order across
        // threads; a failed write is dropped so logging never throws.
        synchronized(this) {
            entries.add(entry)
            runCatching {
                logFile?.appendText("${entry.time} ${level.name} $tag: $message" +
                    (throwable?.let { " | $it" } ?: "") + "\n")
            }
        }
        // Logcat runs outside the lock, so its order across threads may differ from the list.
        when (level) {
            Level.DEBUG -> Log.d(tag, message, throwable)
            Level.INFO -> Log.i(tag, message, throwable)
            Level.WARNING -> Log.w(tag, message, throwable)
            Level.ERROR -> Log.e(tag, message, throwable)
            Level.CRITICAL -> Log.wtf(tag, message, throwable)
        }
    }

    /** Entradas, la más reciente primero. */
    fun getLogs(): List<LogEntry> = synchronized(this) { entries.reversed() }

    fun getStats(): Stats = synchronized(this) {
        Stats(
            total = entries.size,
            debug = entries.count { it.level == Level.DEBUG },
            info = entries.count { it.level == Level.INFO },
            warnings = entries.count { it.level == Level.WARNING },
            errors = entries.count { it.level == Level.ERROR },
            critical = entries.count { it.level == Level.CRITICAL },
        )
    }

    fun clear() = synchronized(this) {
        entries.clear()
        // Truncates the file only if it already exists; never creates one.
        logFile?.takeIf { it.exists() }?.writeText("")
    }
}
