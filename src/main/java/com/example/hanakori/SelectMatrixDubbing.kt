/*
 * Keeps the chosen dubbing in step with the season-dubbing matrix for non-kodik sources: it
 * resolves a dubbing from the preferred slug, stores it in UI state, and asks the view model to
 * switch only when the title's current dubbing differs.
 */
package com.example.hanakori

import androidx.compose.runtime.MutableState
import com.example.hanakori.data.SeasonDubbingMatrixEntry
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitlePlaybackContent

internal fun selectMatrixDubbing(
    isKodikSourceSelected: Boolean,
    matrix: List<SeasonDubbingMatrixEntry>,
    viewModel: HanakoriViewModel,
    data: TitleDetailResponse,
    sourceKey: String,
    selectedDubbingSlugState: MutableState<String>,
    selectedSeasonIdState: MutableState<Int?>,
    finalPlaybackContent: TitlePlaybackContent
) {
    if (!isKodikSourceSelected && matrix.isNotEmpty()) {
        // A blank saved preference for this title and source falls back to the slug already in UI
        // state.
        val preferred = viewModel.preferredDubbingSlug(data.title.slug, sourceKey)
            .ifBlank { selectedDubbingSlugState.value }
        val resolvedDubbing = resolveMatrixSeasonDubbing(
            matrix,
            selectedSeasonIdState.value,
            preferred
        ) ?: return
        // A blank resolved slug ends the call with nothing changed.
        val dubbingSlug = resolvedDubbing.dubbingSlug.trim()
        if (dubbingSlug.isBlank()) return
        if (selectedDubbingSlugState.value != dubbingSlug) {
            selectedDubbingSlugState.value = dubbingSlug
        }
        // Falls back to the first episode's dubbing when the selected option has no slug
        val currentDubbingSlug = data.dubbings
            .firstOrNull { option -> option.id == data.selectedDubbingId }
            ?.slug
            .orEmpty()
            .ifBlank { finalPlaybackContent.episodes.firstOrNull()?.dubbingSlug.orEmpty() }
        // Comparing first avoids a repeat selection request when the title already uses the
        // resolved dubbing.
        if (currentDubbingSlug != dubbingSlug) {
            viewModel.selectTitleDubbing(data.title.slug, dubbingSlug, sourceKey)
        }
    }
}
