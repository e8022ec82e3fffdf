/*
 * Callable wrapper that dismisses the view model's app update prompt when invoked.
 */
package com.example.hanakori

private class DismissAppUpdatePromptReference(
    private val viewModel: HanakoriViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAppUpdatePrompt()
    }
}
