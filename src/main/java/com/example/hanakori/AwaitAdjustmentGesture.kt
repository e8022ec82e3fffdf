/*
 * Handles one touch gesture: it waits for a press, picks brightness or volume by which half of the
 * area was touched, and takes over only once the drag past touch slop is clearly vertical. Each
 * vertical move then goes through applyDelta, which moves a 0..1 level, writes it to the
 * brightness state or the volume callback, refreshes the shared overlay state and asks for haptic
 * feedback. The gesture ends on release, a second pressed finger, or an active zoom gesture.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

// Vertical drag on the left half adjusts brightness, on the right half volume.
internal suspend fun AwaitPointerEventScope.awaitAdjustmentGesture(
    playerZoomGestureActive: MutableState<Boolean>,
    latestBrightnessLevel: State<Float>,
    latestVolumeLevel: State<Float>,
    lastAdjustmentHapticMarker: MutableState<Int?>,
    adjustmentOverlayTarget: MutableState<PlayerAdjustmentTarget?>,
    adjustmentOverlayValue: MutableFloatState,
    adjustmentOverlayVisible: MutableState<Boolean>,
    adjustmentOverlayNonce: MutableIntState,
    brightnessLevel: MutableFloatState,
    latestOnVolumeChange: State<(Float) -> Unit>,
    hapticFeedback: HapticFeedback
) {
    // With requireUnconsumed false, the press is seen even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (playerZoomGestureActive.value) return
    val target = if (down.position.x < size.width / 2f) PlayerAdjustmentTarget.Brightness else PlayerAdjustmentTarget.Volume
    var level = if (target == PlayerAdjustmentTarget.Brightness) latestBrightnessLevel.value else latestVolumeLevel.value
    // The starting level is clamped so that a stored value outside 0..1 cannot carry into the
    // drag.
    level = level.coerceIn(0f, 1f)
    var dragging = false
    val pointerId = down.id
    fun applyDelta(deltaY: Float) {
        val prevLevel = level
        // A drag over the full height changes the level by 1.28
        val delta = (deltaY / size.height.toFloat().coerceAtLeast(1f)) * 1.28f
        level = (level - delta).coerceIn(0f, 1f)
        // Steps under 0.001, including drags pushing against a clamped limit, leave the state, the
        // overlay and the haptics untouched.
        if (abs(level - prevLevel) < 0.001f) return
        when (target) {
            PlayerAdjustmentTarget.Brightness -> {
                brightnessLevel.floatValue = level
            }
            PlayerAdjustmentTarget.Volume -> {
                latestOnVolumeChange.value(level)
            }
        }
        adjustmentOverlayTarget.value = target
        adjustmentOverlayValue.floatValue = level
        adjustmentOverlayVisible.value = true
        // The nonce is incremented on every applied step, so each step gives a new state value
        // even when the overlay is already visible.
        adjustmentOverlayNonce.intValue += 1
        performAdjustmentHapticIfNeeded(
            hapticFeedback,
            lastAdjustmentHapticMarker,
            prevLevel,
            level
        )
    }
    val firstDrag = awaitTouchSlopOrCancellation(pointerId) { firstChange, overSlopDrag ->
        if (playerZoomGestureActive.value) return@awaitTouchSlopOrCancellation
        // Only claim the gesture when it is clearly vertical
        if (abs(overSlopDrag.y) > abs(overSlopDrag.x) * 1.22f) {
            // Example for the vertical test: an overshoot of y 30 and x 20 passes, because 30 >
            // 24.4. The haptic marker is then cleared so that this gesture starts with no marker.
            dragging = true
            firstChange.consume()
            lastAdjustmentHapticMarker.value = null
            adjustmentOverlayTarget.value = target
            adjustmentOverlayValue.floatValue = level
            adjustmentOverlayVisible.value = true
            adjustmentOverlayNonce.intValue += 1
            applyDelta(overSlopDrag.y)
        }
    } ?: return
    // A drag that passed slop but was not vertical enough is left unconsumed, and no adjustment is
    // made.
    if (!dragging) return
    while (true) {
        val event = awaitPointerEvent()
        if (playerZoomGestureActive.value) return
        // A second pressed finger ends the adjustment.
        if (event.changes.count { it.pressed } > 1) return
        // If the original pointer id is not in this event, the first change is used instead.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: event.changes.firstOrNull()
        if (change == null || !change.pressed) return
        val dragAmount = change.positionChange()
        if (abs(dragAmount.y) > 0f) {
            change.consume()
            applyDelta(dragAmount.y)
        }
    }
}
