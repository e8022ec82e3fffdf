/*
 * Sets upward focus from an episode row to the previous row's requester, or to the order control
 * for the first row.
 */
package com.example.hanakori

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import com.example.hanakori.data.EpisodeSummary

internal class FocusOrderLinker(
    private val index: Int,
    private val orderFocusRequester: FocusRequester,
    private val episodeFocusRequesters: Map<Int, FocusRequester>,
    private val displayedEpisodes: List<EpisodeSummary>
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.up = if (index == 0) {
            orderFocusRequester
        } else {
            // getValue throws if the previous episode has no requester in the map.
            episodeFocusRequesters.getValue(displayedEpisodes[index - 1].id)
        }
    }
}
