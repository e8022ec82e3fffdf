/*
 * Draws one video-source chip for each lazy-list index inside a Box, and applies firstChipModifier
 * only to index 0. The title, subtitle and icon come from the VideoSource, with fallbacks for
 * empty fields. Selection compares ids, so a null selectedSource leaves every chip unselected.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.hanakori.data.VideoSource

internal class SourceSelectorRowItem(
    private val items: List<VideoSource>,
    private val firstChipModifier: Modifier,
    private val selectedSource: VideoSource?,
    private val onSourceSelected: (VideoSource) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val source = items[index]
        Box(
            modifier = if (index == 0) firstChipModifier else Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            TitleOptionChip(
                title = source.name.ifBlank {
                    // A blank name shows "Kodik" for id "kodik" and "VK CDN" for any other id.
                    when (source.id) {
                        "kodik" -> "Kodik"
                        else -> "VK CDN"
                    }
                },
                subtitle = when {
                    // A dubbing count takes priority over the description. For example, a source
                    // with two dubbings shows the formatted count even when it also has a
                    // description. With neither, the subtitle is empty.
                    source.dubbings.isNotEmpty() -> stringResource(
                        R.string.title_selector_dubbings,
                        source.dubbings.size
                    )
                    source.description.isNotBlank() -> source.description
                    else -> ""
                },
                isSelected = source.id == selectedSource?.id,
                onClick = remember(onSourceSelected, source) { { onSourceSelected(source) } },
                icon = if (source.id == "default") {
                    Icons.Rounded.HighQuality
                } else {
                    Icons.Rounded.PlayArrow
                }
            )
        }
    }
}
