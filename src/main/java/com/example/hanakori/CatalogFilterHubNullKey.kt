package com.example.hanakori

import com.example.hanakori.data.FilterGroup

/** Returns null for every item. */
object CatalogFilterHubNullKey : Function1<FilterGroup, Nothing?> {
    /**
     * All items get the same null, so this key never tells two items apart.
     */
    override fun invoke(p1: FilterGroup): Nothing? = null
}
