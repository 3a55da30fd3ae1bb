/*
 * Draws a small info-tinted swap icon, a 2 dp gap and a 10 sp text, all meant to sit inside a Row.
 * The text is fixed when the instance is built, and each call with a RowScope emits the three
 * elements.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

internal class LabelCardDirectionLabel(
	private val dirLabel: String,
) {
	@Composable
	operator fun invoke(scope: RowScope) {
		// A null content description marks the icon as decorative, so screen readers rely on the
		// text next to it.
		Icon(
			Icons.Default.SwapHoriz,
			contentDescription = null,
			modifier = Modifier.size(12.dp),
			tint = PosColor.info,
		)
		Spacer(Modifier.width(2.dp))
		Text(dirLabel, fontSize = 10.sp, color = PosColor.info)
	}
}
