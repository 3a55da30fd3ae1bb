/*
 * Composable button content for the exchange eligibility check that shows a small white spinner
 * before the text while a check runs.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor

private class ExchangeCheckLabel(
    val isChecking: State<Boolean>
) {
    @Composable
    fun RowScope.invoke() {
        // Reading isChecking.value during composition makes the label recompose when the flag
        // flips, adding or removing the spinner.
        if (isChecking.value) {
            CircularProgressIndicator(
                modifier    = Modifier.size(18.dp),
                color       = PosColor.white,
                strokeWidth = 2.dp
            )
            // The 8 dp gap exists only alongside the spinner, so the idle label has no leading
            // space.
            Spacer(Modifier.width(8.dp))
        }
        Text("查询换购资格")
    }
}
