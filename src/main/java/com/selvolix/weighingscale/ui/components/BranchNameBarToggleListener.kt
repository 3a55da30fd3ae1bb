package com.selvolix.weighingscale.ui.components

/** Default toggle handler for BranchNameBar; does nothing. */
private object BranchNameBarToggleListener : (Boolean) -> Unit {
    /**
     * The Boolean passed in is ignored; one shared instance serves every caller.
     */
    override fun invoke(value: Boolean) { }
}
