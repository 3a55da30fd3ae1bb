package com.selvolix.weighingscale

// Runnable that hands its captured values back to MainActivity when run.
internal class MainActivityLambda3(
    private val activity: MainActivity,
    private val text: String,
    private val intValue: Int,
    private val longValue: Long,
    private val secondText: String,
    private val flag: Boolean,
    private val secondIntValue: Int,
) : Runnable {
    override fun run() {
        // Passes the six captured values to traceAndInjectPassthroughBarcode in constructor order,
        // so both parameter lists must stay aligned.
        activity.traceAndInjectPassthroughBarcode(text, intValue, longValue, secondText, flag, secondIntValue)
    }
}
