/*
 * Barcode callback that records the barcode and its time on the view model, then handles the scan
 * on a background dispatcher.
 */
package com.selvolix.weighingscale.ui.main

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MainBarcodeHandler(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(barcode: String) {
        // 记录最近处理的条码及其时间戳
        viewModel.lastMainBarcodeHandled = barcode
        // elapsedRealtime is monotonic, so wall-clock changes do not disturb the stored timestamp.
        viewModel.lastMainBarcodeHandledAt = SystemClock.elapsedRealtime()
        // invoke returns at once; the scan runs on Dispatchers.Default and is cancelled along with
        // viewModelScope.
        viewModel.viewModelScope.launch(Dispatchers.Default) { viewModel.handleBarcodeScan(barcode) }
    }
}
