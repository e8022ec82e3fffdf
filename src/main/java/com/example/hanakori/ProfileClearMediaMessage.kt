package com.example.hanakori

private class ProfileClearMediaMessage(private val viewModel: HanakoriViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearProfileMediaMessage()
}
