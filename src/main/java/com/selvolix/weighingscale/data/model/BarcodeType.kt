/*
 * Lists four barcode formats, each paired with a display name string.
 */
package com.selvolix.weighingscale.data.model

enum class BarcodeType(val displayName: String) {
    CODE39("Code39"),
    CODE128("Code128"),
    EAN13("EAN-13"),
    QR_CODE("二维码")
}
