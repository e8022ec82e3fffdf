/*
 * Asks the view model for "kodik" source episodes of the title only when that source is selected,
 * the season is positive and the dubbing name is non-blank.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleDetailResponse

internal fun loadKodikEpisodes(
    isKodikSourceSelected: Boolean,
    kodikSeasonNumber: Int,
    kodikDubbingName: String,
    viewModel: HanakoriViewModel,
    data: TitleDetailResponse
) {
    if (isKodikSourceSelected && kodikSeasonNumber > 0 && kodikDubbingName.isNotBlank()) {
        viewModel.loadTitleSourceEpisodes(
            data.title.slug,
            "kodik",
            kodikSeasonNumber,
            kodikDubbingName
        )
    }
}
