/*
 * Shows one dubbing option of a lazy list as a chip with a microphone icon. The class is built
 * once with the option list, the current selection and the callback, and the lazy list then
 * invokes it for each index. The click handler is a PlaybackDubbingOptionClick that is remembered
 * for each row.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.example.hanakori.data.DubbingOption

internal class PlaybackDubbingPickerItem(
    private val items: List<DubbingOption>,
    private val fieldModifier: Modifier,
    private val selectedDubbing: DubbingOption?,
    private val expandable: Boolean,
    private val onSelect: (DubbingOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dubbing = items[index]
        // Only row 0 gets fieldModifier, so what it carries is applied once for the whole list,
        // not to every row.
        val rowModifier = if (index == 0) fieldModifier else Modifier
        // A blank name falls back to the slug, so a name of "  " shows the slug.
        val title = dubbing.name.ifBlank { dubbing.slug }
        // A count of 0 or less gives an empty subtitle; a count of 12 formats the episodes string
        // with 12.
        val subtitle = dubbing.episodeCount.takeIf { episodeCount -> episodeCount > 0 }?.let { count ->
            stringResource(R.string.title_selector_episodes, count)
        }.orEmpty()
        val isSelected = dubbing.id == selectedDubbing?.id
        Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
            // The remember keys match every captured value, so the handler is rebuilt whenever any
            // of them changes.
            val dubbingClick = remember(expandable, dubbing, selectedDubbing, onSelect) {
                PlaybackDubbingOptionClick(expandable, dubbing, selectedDubbing, onSelect)
            }
            TitleOptionChip(
                title = title,
                subtitle = subtitle,
                isSelected = isSelected,
                onClick = dubbingClick,
                icon = Icons.Rounded.Mic
            )
        }
    }
}
