/*
 * Loads Kodik season dubbings through the view model, but only for the Kodik source and positive
 * season numbers.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleDetailResponse

internal fun loadKodikSeasonDubbingsIfNeeded(
    isKodikSourceSelected: Boolean,
    kodikSeasonNumber: Int,
    viewModel: HanakoriViewModel,
    data: TitleDetailResponse,
) {
    if (isKodikSourceSelected && kodikSeasonNumber > 0) {
        viewModel.loadKodikSeasonDubbings(data.title.slug, kodikSeasonNumber)
    }
}
