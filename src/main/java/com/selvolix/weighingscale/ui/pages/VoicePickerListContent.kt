/*
 * Builds the rows of a lazy-list option picker. Each option string becomes a full-width clickable
 * row, with a divider under it and a check mark next to the option that matches the current value.
 * Clicks go through a pick action built from the pick callback, that option and the shared open
 * flag.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

private fun voicePickerListContent(
    options: List<String>,
    onPick: (String) -> Unit,
    openState: MutableState<Boolean>,
    value: String,
): LazyListScope.() -> Unit = {
    items(options.size) { index ->
        val opt = options[index]
        // The action is remembered per row and keyed on the callback and the option, so
        // recomposition reuses it until one of those changes.
        val onClick = remember(onPick, opt) { VoicePickerFieldPickAction(onPick, opt, openState) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(opt, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The match is exact string equality: with value "kg", only the row "kg" gets the
            // mark.
            if (opt == value) Text("✓", color = PosColor.successDark, fontSize = 15.sp)
        }
        HorizontalDivider(thickness = 0.5.dp)
    }
}
