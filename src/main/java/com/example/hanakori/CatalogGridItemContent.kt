/*
 * Renders one catalog grid cell for a given index, passed as a lazy grid item content lambda; it
 * looks up the title and wraps its card in an index-driven animation.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.hanakori.data.TitleSummary

internal class CatalogGridItemContent(
    private val items: List<TitleSummary>,
    private val onOpenTitle: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The grid's item count must match items.size, or an out-of-range index throws.
        val title = items[index]
        AnimatedCatalogGridItem(index) {
            CatalogTitleContent(title, onOpenTitle)()
        }
    }
}
