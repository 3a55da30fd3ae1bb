package com.selvolix.weighingscale.ui.components

/** Default click handler for BranchNameBar; does nothing. */
private object BranchNameBarClickListener : () -> Unit {
    /**
     * Being an object, one stateless instance is shared by every caller.
     */
    override fun invoke() { }
}
