package com.example.hanakori

import com.example.hanakori.data.SortOption

/** Returns null for every item. */
object CatalogFilterSortNullContentType : Function1<SortOption, Nothing?> {
    /**
     * All items get the same null, so they share one content type.
     */
    override fun invoke(item: SortOption): Nothing? = null
}
