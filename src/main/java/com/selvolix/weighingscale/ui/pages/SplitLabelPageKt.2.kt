package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

// ====== 步骤指示器 ======

@Composable
fun StepIndicator(current: Int /* 1/2/3 */) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A dot counts as done once current reaches its number, so with current = 2 dots 1 and 2
        // are done and only dot 2 is active. At 0 nothing is done, and at 4 or more every dot is
        // done and none is active.
        StepDot(1, "选商品", current >= 1, current == 1)
        // A connector fills only once the step to its right is reached.
        StepLine(current > 1)
        StepDot(2, "设分割", current >= 2, current == 2)
        StepLine(current > 2)
        StepDot(3, "看标签", current >= 3, current == 3)
    }
}

@Composable
fun StepDot(n: Int, label: String, done: Boolean, active: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // RoundedCornerShape(50) takes a percent, so the 32dp box is drawn as a circle.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    when {
                        // Order matters: the current step also has done set, so active must be
                        // checked first to show it in successDark instead of brand.
                        active -> PosColor.successDark
                        done -> PosColor.brand
                        else -> PosColor.line200
                    },
                    RoundedCornerShape(50)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("$n", color = PosColor.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            label,
            fontSize = 11.sp,
            color = if (done) PosColor.successDark else PosColor.ink500,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
fun StepLine(done: Boolean) {
    Box(
        modifier = Modifier
            .width(40.dp)
            .height(2.dp)
            .background(if (done) PosColor.brand else PosColor.line200)
    )
}
