/*
 * Boolean callback that passes the new value to updateNewTitleNotificationsEnabled on the view
 * model.
 */
package com.example.hanakori

internal class SettingsNewTitleToggle(
    private val viewModel: HanakoriViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateNewTitleNotificationsEnabled(enabled)
    }
}
