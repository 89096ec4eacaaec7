package net.draronia.wonderlondon.ui

// Action that intentionally does nothing.
private data object NoOpAction : () -> Unit {
  override fun invoke() = Unit
}
