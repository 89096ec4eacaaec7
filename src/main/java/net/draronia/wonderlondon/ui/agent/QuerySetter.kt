/*
 * Callable object that replaces the query state's text, usable wherever a (String) -> Unit is
 * expected.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

/**
 * 🔧 QuerySetter — Заполняет поле запроса
 */
internal class QuerySetter(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
