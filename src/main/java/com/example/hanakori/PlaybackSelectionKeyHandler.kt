/*
 * For each KeyEvent it returns true only on the key-down of D-pad down. The scroll and focus then
 * run in a launched coroutine.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlaybackSelectionKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val firstControlFocusRequester: FocusRequester
) {
    // D-pad down scrolls the list back to the top and focuses the first control.
    operator fun invoke(event: KeyEvent): Boolean {
        // Key-ups and other keys return false so they keep propagating.
        if (event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN ||
            event.nativeKeyEvent.keyCode != android.view.KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            return false
        }
        coroutineScope.launch {
            listState.animateScrollToItem(0)
            delay(80)
            // Focus is requested only after the scroll animation has returned and 80 ms have
            // passed.
            firstControlFocusRequester.requestFocus()
        }
        return true
    }
}
