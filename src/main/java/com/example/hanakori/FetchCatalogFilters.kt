/*
 * Sends the same catalog request, but built from the view model's current query, sort and selected
 * filters, with light always false.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.fetchCatalogFilters() = api.getCatalog(
    query = catalogQuery.takeIf { it.isNotBlank() },
    sort = catalogSort.takeIf { it.isNotBlank() },
    kind = catalogContentKind,
    light = false,
    filters = selectedFilters
        .filterValues { it.isNotEmpty() }
        .mapValues { it.value.joinToString(",") },
)
