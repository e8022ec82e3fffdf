package com.example.hanakori

import com.example.hanakori.data.FilterOption

/** Returns null for every item. */
object CatalogFilterCategoryNullKey : Function1<FilterOption, Nothing?> {
    /**
     * All items get the same null, so this key never tells two items apart.
     */
    override fun invoke(p1: FilterOption): Nothing? = null
}
