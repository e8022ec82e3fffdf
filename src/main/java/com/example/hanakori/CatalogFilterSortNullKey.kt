package com.example.hanakori

import com.example.hanakori.data.SortOption

/** Returns null for every item. */
object CatalogFilterSortNullKey : Function1<SortOption, Nothing?> {
    /**
     * All items get the same null, so this key never tells two items apart.
     */
    override fun invoke(p1: SortOption): Nothing? = null
}
