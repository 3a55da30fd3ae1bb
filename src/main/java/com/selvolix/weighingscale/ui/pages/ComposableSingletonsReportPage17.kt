/*
 * Supplies a one-word label, "知道了", for a RowScope content slot.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ComposableSingletonsReportPage17: @Composable RowScope.() -> Unit = { Text("知道了") }
