/*
 * Renders one USB device from a lazy list as a card that shows whether it is the chosen label or
 * receipt printer, and turns taps into new settings. Each toggle checks the device against the
 * settings it was given: if the device is already selected, it sets that printer's vendor and
 * product IDs to -1; otherwise it stores this device's IDs. A new copy goes to onSettingsChange
 * and is not applied here.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.CashierSettings

@Composable
internal fun LazyItemScope.ItemContent(
    items: List<UsbDeviceInfo>,
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit,
    index: Int
) {
    // index must be within items, or this throws IndexOutOfBoundsException.
    val device = items[index]
    val isLabel = isCurrentLabelPrinter(device, settings)
    val isReceipt = isCurrentReceiptPrinter(device, settings)

    DeviceCard(
        device = device,
        isLabel = isLabel,
        isReceipt = isReceipt,
        onToggleLabel = {
            onSettingsChange(
                if (isCurrentLabelPrinter(device, settings)) {
                    // Both IDs become -1 together, so deselecting leaves no partial match.
                    settings.copy(
                        labelPrinterVid = -1,
                        labelPrinterPid = -1
                    )
                } else {
                    settings.copy(
                        labelPrinterVid = device.vendorId,
                        labelPrinterPid = device.productId
                    )
                }
            )
        },
        onToggleReceipt = {
            onSettingsChange(
                if (isCurrentReceiptPrinter(device, settings)) {
                    settings.copy(
                        receiptPrinterVid = -1,
                        receiptPrinterPid = -1
                    )
                } else {
                    settings.copy(
                        receiptPrinterVid = device.vendorId,
                        receiptPrinterPid = device.productId
                    )
                }
            )
        }
    )
}
