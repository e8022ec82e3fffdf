/*
 * Adapts a per-title grid span lambda to the index-based form that lazy grids use.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.hanakori.data.TitleSummary

internal class FavoritesItemsSpan(
    private val span: LazyGridItemSpanScope.(TitleSummary) -> GridItemSpan,
    private val items: List<TitleSummary>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * with(scope) supplies the receiver that span, an extension lambda, needs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        with(scope) { span(items[index]) }
}
