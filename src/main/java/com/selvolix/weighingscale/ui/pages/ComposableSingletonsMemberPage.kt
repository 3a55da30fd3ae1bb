/*
 * Holds the member page's fixed composable pieces (toast messages, button labels and a wallet-icon
 * recharge label) as lambda values in one object, so the page hands the same instance to its slots
 * on every recomposition instead of building a new lambda each time. Values with a RowScope
 * receiver fill button content slots. Plain () -> Unit values fill slots that take no receiver. No
 * value captures state, so their order and when they are read do not matter. rechargeLabel reuses
 * RechargeButtonContent.content rather than defining its own body.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compose 编译器提取出来的 lambda 单例存储桶。
 */
internal object ComposableSingletonsMemberPage {
    /**
     * Each message lambda passes one fixed string to KtInfoToast, KtErrorToast or KtSuccessToast
     * and captures nothing, so one shared instance per message is enough.
     */
    internal val lambda_1: @Composable () -> Unit = {
        KtInfoToast("请输入手机号")
    }

    internal val lambda_2: @Composable () -> Unit = {
        KtInfoToast("请输入会员号")
    }

    internal val lambda_3: @Composable () -> Unit = {
        KtErrorToast("未找到该会员")
    }

    internal val lambda_4: @Composable () -> Unit = {
        KtInfoToast("已打开充值区域")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the label is placed
     * inside the button's row.
     */
    internal val searchLabel: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }

    internal val editCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * A tint of Color.Unspecified makes Icon draw the wallet image in its own colors, unlike
     * RechargeButtonContent.content, which keeps the default tint. With no receiver, the
     * icon and the 12sp text are laid out by whatever container the caller wraps them in.
     */
    internal val lambda_9: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = androidx.compose.ui.graphics.Color.Unspecified
        )
        Text("充值", fontSize = 12.sp)
    }

    internal val rechargeSuccessToast: @Composable () -> Unit = {
        KtSuccessToast("充值成功")
    }

    internal val lambda_11: @Composable () -> Unit = {
        KtInfoToast("已清空会员信息，可重新搜索选择")
    }

    internal val lambda_12: @Composable () -> Unit = {
        KtErrorToast("未找到该会员，请检查手机号或会员号")
    }

    internal val invalidRechargeAmountToast: @Composable () -> Unit = {
        KtInfoToast("请输入有效的充值金额")
    }

    /**
     * The ¥2000 limit appears here only as message text, and no amount is checked in this object.
     */
    internal val rechargeOverLimitToast: @Composable () -> Unit = {
        KtErrorToast("充值金额不能超过 ¥2000")
    }

    internal val lambda_15: @Composable () -> Unit = {
        KtSuccessToast("余额支付成功")
    }

    internal val editSaveLabel: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    // OutlinedButton 中的充值按钮内容
    internal val rechargeLabel: @Composable RowScope.() -> Unit = RechargeButtonContent.content

    internal val lambda_18: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val dialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val deleteCancelledToast: @Composable () -> Unit = {
        KtInfoToast("已取消删除")
    }

    /**
     * Same label text as lambda_22. The page chooses which instance to pass.
     */
    internal val batchDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("批量删除")
    }

    internal val lambda_22: @Composable RowScope.() -> Unit = {
        Text("批量删除")
    }

    internal val batchDeleteSuccessToast: @Composable () -> Unit = {
        KtSuccessToast("批量删除成功")
    }

    internal val lambda_24: @Composable () -> Unit = {
        KtSuccessToast("批量删除成功")
    }
}
