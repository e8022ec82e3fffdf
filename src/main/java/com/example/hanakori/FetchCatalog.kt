/*
 * Requests the catalog from explicit arguments: blank query or sort are sent as null, empty filter
 * lists are dropped and the rest comma-joined, e.g. [a, b] becomes a,b.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.fetchCatalog(
    query: String,
    sort: String,
    useLight: Boolean,
    filters: Map<String, List<String>>,
) = api.getCatalog(
    query = query.takeIf { it.isNotBlank() },
    sort = sort.takeIf { it.isNotBlank() },
    kind = catalogContentKind,
    light = useLight,
    filters = filters
        .filterValues { it.isNotEmpty() }
        .mapValues { it.value.joinToString(",") },
)
