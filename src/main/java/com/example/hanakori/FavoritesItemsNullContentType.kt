/*
 * Content-type function for TitleSummary items that returns null for every item.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal object FavoritesItemsNullContentType : (TitleSummary) -> Any? {
    override fun invoke(item: TitleSummary): Any? = null
}
