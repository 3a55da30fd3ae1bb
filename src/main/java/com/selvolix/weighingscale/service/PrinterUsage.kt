package com.selvolix.weighingscale.service

/**
 * Printer usage for different print types
 */
enum class PrinterUsage {
    RECEIPT,     // For receipt printing
    LABEL        // For label printing
}
