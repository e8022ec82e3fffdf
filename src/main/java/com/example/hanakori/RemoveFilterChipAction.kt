/*
 * Callback that forwards a chip to the view model, which removes it from the catalog's selected
 * filters.
 */
package com.example.hanakori

import com.example.hanakori.data.SelectedFilterChip

internal class RemoveFilterChipAction(
    private val viewModel: HanakoriViewModel,
) : (SelectedFilterChip) -> Unit {
    override fun invoke(chip: SelectedFilterChip) {
        viewModel.removeCatalogFilterChip(chip)
    }
}
