/*
 * Opens an email app through a mailto ACTION_SENDTO intent when invoked as a no-argument function.
 */
package com.selvolix.weighingscale

import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class ContactSupportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:service@helpdesk.example")
            activity.startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(activity, "客服邮箱：service@helpdesk.example", Toast.LENGTH_LONG).show()
        }
    }
}
