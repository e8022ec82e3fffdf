/*
 * Zero-argument callback that clears the view model's profile media message.
 */
package com.example.hanakori

internal class ProfileClearMediaMessage(private val viewModel: HanakoriViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearProfileMediaMessage()
}
