/*
 * Action that asks the view model to refresh the catalog when invoked.
 */
package com.example.hanakori

internal class RefreshCatalogAction(
    private val viewModel: HanakoriViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCatalog()
    }
}
