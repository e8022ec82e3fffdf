/*
 * Draws one favorites grid cell for a lazy-grid index, wrapping the title's body in an animated
 * item.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.example.hanakori.data.TitleSummary

internal class FavoritesGridItemContent(
    private val items: List<TitleSummary>,
    private val filteredFavorites: List<TitleSummary>,
    private val onOpenTitle: (TitleSummary) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val title = items[index]
        // The animation index is the title's first position in filteredFavorites, or -1 if it is
        // absent.
        AnimatedCatalogGridItem(index = filteredFavorites.indexOf(title)) {
            FavoriteGridItemBody(title, onOpenTitle)
        }
    }
}
