/*
 * Lists the kinds of peripheral that a DeviceInfo entry can describe.
 */
package com.selvolix.weighingscale.service

enum class DeviceType {
    SCANNER,
    RECEIPT_PRINTER,
    LABEL_PRINTER,
    CASH_DRAWER,
    CUSTOMER_DISPLAY,
    SCALE,
    ALIPAY_DEVICE
}
