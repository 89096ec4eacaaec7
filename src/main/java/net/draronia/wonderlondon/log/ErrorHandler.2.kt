package net.draronia.wonderlondon.log

// Extension para Result.getOrElse: devuelve el valor o el resultado de getDefault ante un fallo
inline fun <T> Result<T>.getOrElse(getDefault: (Throwable) -> T): T {
    val exception = exceptionOrNull()
    return if (exception == null) getOrThrow() else getDefault(exception)
}

// Extension para manejo seguro de excepciones
suspend fun <T> safeCall(
    context: String = "",
    block: suspend () -> T
): T? {
    return try {
        block()
    } catch (e: Exception) {
        ErrorHandler.handleException(e, context)
        null
    }
}
