/*
 * Handles the result of an automatic login with remembered credentials. It always clears the
 * auto-logging-in flag and sets a notice for the UI, which is empty on success. On failure it
 * checks the message for auth-related substrings and either wipes the remembered login or keeps it
 * for the next attempt.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.service.AppLogCollector

internal class RememberedLoginCallback(
    private val viewModel: MainViewModel,
    private val settings: CashierSettings
) : (Boolean, String) -> Unit {
    override fun invoke(autoOk: Boolean, autoMsg: String) {
        viewModel._autoLoggingIn.value = false
        if (autoOk) {
            viewModel._autoLoginNotice.value = ""
            AppLogCollector.i(viewModel.TAG, "[自动登录] 成功 code=${settings.cashierId}")
        } else {
            // 鉴权类错误（"密码错误" "认证失败" "停用" "不存在" 等）→ 清除登录记忆，强制输入密码；
            // 其他失败 → 保留登录记忆，下次仍可尝试
            val authErr = autoMsg.contains("密码错误") || autoMsg.contains("认证失败") ||
                autoMsg.contains("未认证") || autoMsg.contains("不存在") ||
                autoMsg.contains("停用") || autoMsg.contains("无权限")
            // For example, a message containing "密码错误" clears the stored login. A network error
            // text matches none of the substrings, so the login memory is kept.
            if (authErr) {
                AppLogCollector.w(viewModel.TAG, "[自动登录] 被拒绝:$autoMsg ⇒ 清除本机登录记忆")
                viewModel.clearRememberedLogin()
                viewModel._autoLoginNotice.value = "自动登录失败：$autoMsg，请重新输入密码"
            } else {
                // 保留登录记忆，提示用户未完成
                AppLogCollector.w(viewModel.TAG, "[自动登录] 未完成:$autoMsg（保留记忆）")
                viewModel._autoLoginNotice.value = "自动登录未完成：$autoMsg，请手动登录或检查网络"
            }
        }
    }
}
