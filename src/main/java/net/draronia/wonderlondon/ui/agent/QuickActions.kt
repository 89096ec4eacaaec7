package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

// Quick-action chips: each one fills the query field with its request, as QuerySetter does.
internal class AnalyzeCodeAction(private val query: MutableState<String>) : () -> Unit {
    /**
     * Each tap replaces the whole query with this fixed request. The other chips differ only in
     * their text.
     */
    override fun invoke() = QuerySetter(query)("Analyze code")
}

internal class ArchitectureAction(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() = QuerySetter(query)("Explain the architecture")
}

internal class SystemStatusAction(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() = QuerySetter(query)("Check system status")
}

internal class DependenciesAction(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() = QuerySetter(query)("List dependencies")
}
