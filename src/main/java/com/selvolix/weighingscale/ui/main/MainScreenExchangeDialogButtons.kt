/*
 * Composable buttons for the exchange dialog: a cancel button appears only while the exchange
 * result is null, and pressing it asks the view model to close the dialog.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvolix.weighingscale.data.model.ExchangeResult

internal class MainScreenExchangeDialogButtons(
    private val viewModel: MainViewModel,
    private val exchangeResult: State<ExchangeResult?>
) {
    @Composable
    operator fun invoke() {
        if (exchangeResult.value == null) {
            TextButton(
                onClick = { viewModel.onCloseExchangeDialog() },
                content = { Text("取消") }
            )
        }
    }
}
