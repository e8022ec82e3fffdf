/*
 * Pure helpers for filter multi-select rules and counting draft selections.
 */
package com.example.hanakori

internal fun catalogFilterAllowsMultipleValues(type: String): Boolean = type == "multiselect"

internal fun draftTotalSelectionCount(draft: Map<String, List<String>>): Int = draft.values.sumOf { it.size }
