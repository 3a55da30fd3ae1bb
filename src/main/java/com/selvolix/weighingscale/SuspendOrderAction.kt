package com.selvolix.weighingscale

import android.widget.Toast
import com.selvolix.weighingscale.ui.main.suspendOrder

/**
 * Suspends the current order through the view model's suspendOrder extension, then always shows a
 * short confirmation toast afterward.
 */
internal class SuspendOrderAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.suspendOrder()
        Toast.makeText(activity, "已挂起当前订单", Toast.LENGTH_SHORT).show()
    }
}
