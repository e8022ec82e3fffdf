/*
 * Renders one home-list poster card: it finds the title by index, reads its favorite state from
 * the view model, and passes remembered callbacks to PosterCard.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.hanakori.data.TitleSummary

internal class HomeTitleItemContent(
    private val items: List<TitleSummary>,
    private val viewModel: HanakoriViewModel,
    private val onOpenTitle: (TitleSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val title = items[index]
        val isFavorite = viewModel.isFavorite(title.slug)
        // Keying remember on the view model and title reuses the callback objects across
        // recompositions until either key changes.
        val onToggleFavorite = remember(viewModel, title) { HomeTitleFavoriteToggle(viewModel, title) }
        val onOpen = remember(onOpenTitle, title) { HomeTitleOpen(onOpenTitle, title) }
        PosterCard(
            title = title,
            isFavorite = isFavorite,
            onToggleFavorite = onToggleFavorite,
            onOpen = onOpen,
        )
    }
}
