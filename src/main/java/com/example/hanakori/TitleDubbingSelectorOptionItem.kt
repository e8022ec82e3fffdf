/*
 * Renders the dubbing option at each lazy-list index as a chip with a mic icon. The chip is marked
 * selected when the option's id equals the resolved selected id, so at most options sharing that
 * id are highlighted.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.example.hanakori.data.DubbingOption

internal class TitleDubbingSelectorOptionItem(
    private val items: List<DubbingOption>,
    private val resolvedSelectedId: Int,
    private val onSelect: (DubbingOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val voice = items[index]
        // A blank name falls back to the slug. The click handler is remembered by onSelect and
        // voice, so recomposition reuses one handler until either changes.
        TitleOptionChip(
            title = voice.name.ifBlank { voice.slug },
            subtitle = stringResource(R.string.title_selector_episodes, voice.episodeCount),
            isSelected = voice.id == resolvedSelectedId,
            onClick = remember(onSelect, voice) { TitleDubbingSelectorClick(onSelect, voice) },
            icon = Icons.Rounded.Mic,
        )
    }
}
