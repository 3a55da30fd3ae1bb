/*
 * Shared callback that accepts any File and does nothing with it.
 */
package com.selvolix.weighingscale.ui.pages

import java.io.File

internal object LogViewPageNoOpFileCallback : (File) -> Unit {
    override fun invoke(file: File) = Unit
}
