/*
 * Action that asks the view model to refresh the favorites when invoked.
 */
package com.example.hanakori

internal class RefreshFavoritesAction(
    private val viewModel: HanakoriViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshFavorites()
    }
}
