/*
 * Enumerates printer kinds; PrinterConfig uses NONE as its default type.
 */
package com.selvolix.weighingscale.service

/**
 * Printer type
 */
enum class PrinterType {
    NONE,
    ESCPOS,
    TSCLIB,
    CUSTOM
}
