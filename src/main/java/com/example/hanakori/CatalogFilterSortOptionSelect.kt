/*
 * A zero-argument callback that passes a sort option's value to onSelectSort when invoked.
 */
package com.example.hanakori

import com.example.hanakori.data.SortOption

internal class CatalogFilterSortOptionSelect(
    private val onSelectSort: Function1<String, Unit>,
    private val option: SortOption,
) : Function0<Unit> {
    override fun invoke() {
        onSelectSort(option.value)
    }
}
