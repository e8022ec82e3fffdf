package com.example.hanakori

import com.example.hanakori.data.SelectedFilterChip

/** Returns null for every item. */
object CatalogActiveFiltersStripNullKey : Function1<SelectedFilterChip, Nothing?> {
    /**
     * All items get the same null, so this key never tells two items apart.
     */
    override fun invoke(p1: SelectedFilterChip): Nothing? = null
}
