/*
 * Boolean callback that passes the new value to updateFavoriteEpisodeNotificationsEnabled on the
 * view model.
 */
package com.example.hanakori

internal class SettingsFavoriteEpisodeToggle(
    private val viewModel: HanakoriViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateFavoriteEpisodeNotificationsEnabled(enabled)
    }
}
