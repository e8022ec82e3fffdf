package com.example.hanakori

import com.example.hanakori.data.FilterGroup

/** Returns null for every item. */
object CatalogFilterHubNullContentType : Function1<FilterGroup, Nothing?> {
    /**
     * All items get the same null, so they share one content type.
     */
    override fun invoke(item: FilterGroup): Nothing? = null
}
