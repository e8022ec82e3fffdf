package com.example.hanakori

import com.example.hanakori.data.SelectedFilterChip

/** Returns null for every item. */
object CatalogActiveFiltersStripNullContentType : Function1<SelectedFilterChip, Nothing?> {
    /**
     * All items get the same null, so they share one content type.
     */
    override fun invoke(item: SelectedFilterChip): Nothing? = null
}
