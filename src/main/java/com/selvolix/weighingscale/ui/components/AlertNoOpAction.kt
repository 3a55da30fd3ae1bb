/*
 * A single shared callback that does nothing, for slots that need a function.
 */
package com.selvolix.weighingscale.ui.components

/**
 * 空操作回调
 */
private object AlertNoOpAction : () -> Unit {
    override fun invoke() {
        // 空操作，不执行任何操作
    }
}
