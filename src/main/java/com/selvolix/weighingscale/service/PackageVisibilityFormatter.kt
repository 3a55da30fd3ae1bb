/*
 * Turns a package name into "name=可见" or "name=不可见", depending on whether PackageManager can look
 * up that package.
 */
package com.selvolix.weighingscale.service

import android.content.pm.PackageManager

internal class PackageVisibilityFormatter(private val pm: PackageManager) : (String) -> CharSequence {
    override fun invoke(pkg: String): CharSequence {
        // Any exception from the lookup counts as not visible, not only a missing package.
        val visible = try {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, 0)
            "可见"
        } catch (e: Exception) {
            "不可见"
        }
        return "$pkg=$visible"
    }
}
