/*
 * Screens inside the catalog filter sheet: the hub, sort, or one filter group's page.
 */
package com.example.hanakori

import com.example.hanakori.data.FilterGroup

internal sealed class CatalogFilterSheetRoute {
    data object Hub : CatalogFilterSheetRoute()
    data object Sort : CatalogFilterSheetRoute()
    data class Category(val filter: FilterGroup) : CatalogFilterSheetRoute()
}
