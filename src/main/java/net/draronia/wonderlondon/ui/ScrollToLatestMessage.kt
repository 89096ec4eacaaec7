package net.draronia.wonderlondon.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a coroutine body that scrolls the list to the last message; with no messages it does
 * nothing.
 */
internal fun scrollToLatestMessage(
    listState: LazyListState,
    messages: MutableState<List<ChatMessage>>
): suspend CoroutineScope.() -> Unit = {
    if (messages.value.isNotEmpty()) {
        // The emptiness check keeps lastIndex from being -1. With one message it scrolls to item
        // 0.
        listState.animateScrollToItem(messages.value.lastIndex)
    }
}
