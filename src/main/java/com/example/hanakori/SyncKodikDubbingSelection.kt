/*
 * Keeps the selected Kodik dubbing valid: when the current slug is not among the available
 * dubbings, it switches to the first slug and records that choice in the view model.
 */
package com.example.hanakori

import androidx.compose.runtime.MutableState

import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.TitleDetailResponse

internal fun syncKodikDubbingSelection(
    isKodikSourceSelected: Boolean,
    availableDubbings: List<DubbingOption>,
    selectedDubbingSlugState: MutableState<String>,
    viewModel: HanakoriViewModel,
    data: TitleDetailResponse,
) {
    // With no dubbings available, a stale slug stays unchanged.
    if (isKodikSourceSelected && availableDubbings.isNotEmpty()) {
        val dubbingSlugs = availableDubbings.map { it.slug }
        if (selectedDubbingSlugState.value !in dubbingSlugs) {
            selectedDubbingSlugState.value = dubbingSlugs.firstOrNull().orEmpty()
            dubbingSlugs.firstOrNull()?.let { dubbingSlug ->
                viewModel.selectTitleDubbing(data.title.slug, dubbingSlug, "kodik")
            }
        }
    }
}
