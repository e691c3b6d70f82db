package com.telrevel.app.ui.tryon

/** Function object for TryOnScreen that resets the view model's adjustment. */
private class ResetAdjustmentAction(
    private val viewModel: TryOnViewModel,
) : () -> Unit {
    /**
     * Delegates each invocation to the view model and keeps no state of its own.
     */
    override fun invoke() {
        viewModel.resetAdjustment()
    }
}
