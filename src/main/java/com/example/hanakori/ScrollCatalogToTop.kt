/*
 * Jumps the catalog grid straight to its first item without animation, and must be called from a
 * coroutine.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollCatalogToTop(gridState: LazyGridState) {
    gridState.scrollToItem(0)
}
