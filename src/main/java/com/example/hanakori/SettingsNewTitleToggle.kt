package com.example.hanakori

private class SettingsNewTitleToggle(
    private val viewModel: HanakoriViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateNewTitleNotificationsEnabled(enabled)
    }
}
