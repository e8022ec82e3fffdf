package com.example.hanakori

import com.example.hanakori.data.FilterOption

/** Returns null for every item. */
object CatalogFilterCategoryNullContentType : Function1<FilterOption, Nothing?> {
    /**
     * All items get the same null, so they share one content type.
     */
    override fun invoke(item: FilterOption): Nothing? = null
}
