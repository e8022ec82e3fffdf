/*
 * A no-argument action that passes the selected season's id and the dubbing's id and slug to
 * onSelect.
 */
package com.example.hanakori

import com.example.hanakori.data.SeasonDubbingMatrixDubbing
import com.example.hanakori.data.SeasonDubbingMatrixEntry

internal class SeasonDubbingSelectAction(
    private val onSelect: (Int, Int, String) -> Unit,
    private val selectedEntry: SeasonDubbingMatrixEntry?,
    private val dubbing: SeasonDubbingMatrixDubbing
) : () -> Unit {
    override fun invoke() {
        // With no selected entry, the season id passed is 0.
        onSelect(selectedEntry?.seasonId ?: 0, dubbing.dubbingId, dubbing.dubbingSlug)
    }
}
