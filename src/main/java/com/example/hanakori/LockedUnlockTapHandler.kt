/*
 * A pointer input handler that, on each tap, makes the unlock control visible and increments a
 * nonce.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LockedUnlockTapHandler(
    private val lockedUnlockVisible: MutableState<Boolean>,
    private val lockedUnlockNonce: MutableLongState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The nonce changes even when the control is already visible, so every tap gives a new
        // state value.
        detectTapGestures(onTap = {
            lockedUnlockVisible.value = true
            lockedUnlockNonce.longValue = lockedUnlockNonce.longValue + 1L
        })
    }
}
