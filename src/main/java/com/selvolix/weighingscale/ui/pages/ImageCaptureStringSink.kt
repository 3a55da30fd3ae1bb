package com.selvolix.weighingscale.ui.pages

/**
 * String callback that ignores its argument.
 */
internal object ImageCaptureStringSink : kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * Intentionally a no-op: every message passed in is discarded.
     */
    override fun invoke(msg: String) {
    }
}
