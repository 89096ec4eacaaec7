/*
 * Sorts exceptions into an ErrorType with a log message, a Spanish user message and a retryable
 * flag, and uses that sorting to run suspend blocks with retries or a timeout. handleException is
 * the core: executeWithRetry reads its retryable flag to decide whether to try again, and
 * executeWithTimeout, getUserMessage, isRetryable and safeCall all route failures through it.
 * Every call to handleException writes an error log, so even the query helpers log. The object
 * holds no mutable state, so calls need no ordering.
 */
package net.draronia.wonderlondon.log

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Centralized error handler with retry logic and user-friendly messages
 */
object ErrorHandler {
    
    private const val TAG = "ErrorHandler"
    
    /**
     * Error types that can occur
     */
    enum class ErrorType {
        NETWORK,      // Connection issues
        AUTH,         // Authentication/authorization
        TIMEOUT,      // Operation timed out
        SERVER,       // Server error
        UNKNOWN,      // Unknown error
        CRITICAL      // Critical error
    }
    
    /**
     * Error result with type, message, and retry info
     */
    data class ErrorResult(
        val type: ErrorType,
        val message: String,
        val userMessage: String,
        val exception: Exception? = null,
        val retryable: Boolean = false,
        val retryCount: Int = 0
    )
    
    /**
     * Handle exception and return user-friendly ErrorResult
     */
    fun handleException(exception: Exception, context: String = ""): ErrorResult {
        /**
         * This logs on every call, including calls from getUserMessage and isRetryable, so merely
         * asking about an exception adds an error entry.
         */
        AppLogger.e(TAG, "Error in $context: ${exception.message}", exception)
        
        /**
         * Branch order matters because ConnectException, UnknownHostException and
         * SocketTimeoutException are all IOException subclasses. If the IOException branch came
         * first, a socket timeout would be reported as NETWORK instead of TIMEOUT.
         */
        return when (exception) {
            is ConnectException -> {
                ErrorResult(
                    type = ErrorType.NETWORK,
                    message = "Connection failed: ${exception.message}",
                    userMessage = "No se pudo conectar al servidor. Verifique su conexión.",
                    exception = exception,
                    retryable = true
                )
            }
            is UnknownHostException -> {
                ErrorResult(
                    type = ErrorType.NETWORK,
                    message = "DNS resolution failed: ${exception.message}",
                    userMessage = "No se pudo resolver el servidor. Verifique la IP del host.",
                    exception = exception,
                    retryable = true
                )
            }
            is SocketTimeoutException -> {
                ErrorResult(
                    type = ErrorType.TIMEOUT,
                    message = "Request timed out: ${exception.message}",
                    userMessage = "La conexión tardó demasiado. Intente de nuevo.",
                    exception = exception,
                    retryable = true
                )
            }
            is IOException -> {
                ErrorResult(
                    type = ErrorType.NETWORK,
                    message = "IO error: ${exception.message}",
                    userMessage = "Error de red. Verifique su conexión.",
                    exception = exception,
                    retryable = true
                )
            }
            is SecurityException -> {
                ErrorResult(
                    type = ErrorType.AUTH,
                    message = "Authentication error: ${exception.message}",
                    userMessage = "Error de autenticación. Verifique sus credenciales.",
                    exception = exception,
                    retryable = false
                )
            }
            is IllegalArgumentException -> {
                ErrorResult(
                    type = ErrorType.UNKNOWN,
                    message = "Invalid argument: ${exception.message}",
                    userMessage = "Parámetros inválidos.",
                    exception = exception,
                    retryable = false
                )
            }
            else -> {
                // Unrecognised exceptions count as retryable. Because of this, only
                // SecurityException and IllegalArgumentException make executeWithRetry stop early.
                ErrorResult(
                    type = ErrorType.UNKNOWN,
                    message = "Unknown error: ${exception.message}",
                    userMessage = "Error desconocido. Intente de nuevo.",
                    exception = exception,
                    retryable = true
                )
            }
        }
    }
    
    /**
     * Execute operation with retry logic and error handling
     */
    suspend fun <T> executeWithRetry(
        maxRetries: Int = 3,
        retryDelay: Long = 1000L,
        context: String = "",
        block: suspend () -> T
    ): Result<T> {
        var retryCount = 0
        var lastException: Exception? = null
        
        // The loop allows up to maxRetries + 1 calls to block. For example, maxRetries = 3 means
        // one first attempt plus three retries.
        while (retryCount <= maxRetries) {
            try {
                val result = block()
                if (retryCount > 0) {
                    AppLogger.i(TAG, "Operation succeeded after $retryCount retries")
                }
                return Result.success(result)
            } catch (e: Exception) {
                lastException = e
                val errorResult = handleException(e, context)
                
                // A non-retryable error fails on the first attempt. A retryable one fails once
                // retryCount has reached maxRetries. In both cases the original exception is
                // returned, not the ErrorResult.
                if (!errorResult.retryable || retryCount >= maxRetries) {
                    AppLogger.e(TAG, "Operation failed after $retryCount retries: ${e.message}")
                    return Result.failure(e)
                }
                
                AppLogger.w(TAG, "Retry ${retryCount + 1}/$maxRetries after ${retryDelay}ms")
                // The wait grows with each retry. With retryDelay = 1000, the waits before retries
                // 1, 2 and 3 are 1000, 2000 and 3000 ms, so 6000 ms in total.
                delay(retryDelay * (retryCount + 1)) // Linear backoff
                retryCount++
            }
        }
        
        // Each pass either returns or increments retryCount and loops again, so this line is
        // reached only when maxRetries is negative. In that case block never runs, lastException
        // is null, and a generic exception is returned.
        return Result.failure(lastException ?: Exception("Unknown error"))
    }
    
    /**
     * Execute operation with timeout and error handling
     */
    suspend fun <T> executeWithTimeout(
        timeoutMs: Long = 10000L,
        context: String = "",
        block: suspend () -> T
    ): Result<T> {
        return try {
            // withTimeout cancels block once timeoutMs elapses and throws
            // TimeoutCancellationException. This wrapper makes a single attempt with no retry.
            withTimeout(timeoutMs) {
                Result.success(block())
            }
        } catch (e: TimeoutCancellationException) {
            val errorResult = ErrorResult(
                type = ErrorType.TIMEOUT,
                message = "Operation timed out after ${timeoutMs}ms",
                userMessage = "La operación tardó demasiado.",
                exception = null,
                retryable = true
            )
            AppLogger.e(TAG, "Timeout in $context: ${errorResult.message}")
            // The failure carries only the Spanish user message, so callers lose the original
            // exception and its type.
            Result.failure(Exception(errorResult.userMessage))
        } catch (e: Exception) {
            val errorResult = handleException(e, context)
            // Other failures are also reduced to their user message after handleException logs
            // them.
            Result.failure(Exception(errorResult.userMessage))
        }
    }
    
    /**
     * Get user-friendly error message from exception
     */
    fun getUserMessage(exception: Exception): String {
        val errorResult = handleException(exception)
        return errorResult.userMessage
    }
    
    /**
     * Check if error is retryable
     */
    fun isRetryable(exception: Exception): Boolean {
        val errorResult = handleException(exception)
        return errorResult.retryable
    }
    
    /**
     * Format error for display
     */
    fun formatError(error: ErrorResult): String {
        // Each appendLine adds a trailing newline, so the text always ends with one. The retry
        // count line appears only when a caller has set a positive retryCount, since
        // handleException leaves it at 0.
        return buildString {
            appendLine("Error Type: ${error.type.name}")
            appendLine("Message: ${error.message}")
            appendLine("User Message: ${error.userMessage}")
            if (error.retryable) {
                appendLine("This error can be retried.")
            }
            if (error.retryCount > 0) {
                appendLine("Retry Count: ${error.retryCount}")
            }
        }
    }
}


// Extension para Result.getOrElse: devuelve el valor o el resultado de getDefault ante un fallo
inline fun <T> Result<T>.getOrElse(getDefault: (Throwable) -> T): T {
    val exception = exceptionOrNull()
    // A null exceptionOrNull means the Result succeeded, so getOrThrow returns the value here
    // without throwing.
    return if (exception == null) getOrThrow() else getDefault(exception)
}

// Extension para manejo seguro de excepciones
suspend fun <T> safeCall(
    context: String = "",
    block: suspend () -> T
): T? {
    return try {
        // Any Exception from block is logged through handleException and turned into null. A null
        // result therefore cannot be told apart from a block that legitimately returned null.
        block()
    } catch (e: Exception) {
        ErrorHandler.handleException(e, context)
        null
    }
}
