/*
 * Logs a cashier in against the server with a code and password and reports the outcome through
 * onResult. A failed request with no network, a response code other than 200, or any exception
 * falls back to tryOfflineLogin. On a 200 it reads the token, branch id, name and branch name from
 * the JSON. It then stores the token and branch on networkClient, encrypts the password for
 * remembered login, and saves the updated settings before publishing them to the UI state. Only
 * after onResult(true) does it start product, promotion, coupon, feature-flag, check-in and
 * channel loading, so those calls run with the new token already set.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.util.LoginCredentialCipher
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loginWithPasswordBlock(
    code: String, password: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val resp = networkClient.post("/api/auth/login",
            kotlin.collections.mutableMapOf<String, Any>("code" to code, "password" to password))

        // A failure while the server is unreachable falls back to offline login; otherwise the
        // server's message is reported.
        if (!resp.success || resp.data == null) {
            if (!networkClient.isNetworkAvailable()) { tryOfflineLogin(code, password, onResult); return }
            onResult(false, resp.error ?: "网络请求失败，请检查服务器连接"); return
        }

        val json = com.google.gson.JsonParser.parseString(resp.data).asJsonObject
        val respCode = json.get("code")?.asInt

        if (respCode == 200) {
            val dataObj = json.getAsJsonObject("data")
            val token = dataObj?.get("token")?.asString ?: ""
            val user = dataObj?.getAsJsonObject("user")
            val branchIdElem = user?.get("branchId")
            // branchId may arrive as a number or a string, so 12 becomes "12". Null or missing
            // becomes "", and the saved settings then keep the previous branchId.
            val branchId = when {
                branchIdElem == null || branchIdElem.isJsonNull -> ""
                branchIdElem.isJsonPrimitive && branchIdElem.asJsonPrimitive.isNumber -> branchIdElem.asJsonPrimitive.asInt.toString()
                else -> branchIdElem.asString
            }
            // A missing or empty name falls back to the cashier code, so the greeting and log
            // always show something.
            val cashierName = user?.get("name")?.asString?.takeIf { it.isNotEmpty() }
                ?: code
            val branchName = user?.get("branchName")?.asString ?: ""

            // This check runs before anything is stored, so a 200 without a token leaves the
            // client and settings unchanged.
            if (token.isEmpty()) {
                onResult(false, "登录失败：服务器未返回有效令牌"); return
            }

            // 保存令牌和 branchId
            networkClient.authToken = token
            if (branchId.isNotEmpty()) networkClient.branchId = branchId
            val currentSettings = offlineRepository.getSettings()

            // ── 自动登录：加密明文密码并存盘 ──
            val rememberCipher = LoginCredentialCipher.encrypt(context, password)
            // rememberLogin is true only when encryption returned non-empty text, which keeps the
            // flag and the stored cipher consistent.
            val updated = with(currentSettings.copy(
                branchId = branchId.ifEmpty { currentSettings.branchId },
                branchName = branchName,
                cashierId  = code,
                cashierName = cashierName,
                cashierPasswordHash = sha256Hex(password),
                authToken = token,
                rememberLogin = rememberCipher.isNotEmpty(),
                rememberedPassword = rememberCipher
            )) { this }
            offlineRepository.saveSettings(updated)
            _uiState.update { it.copy(settings = updated) }
            _rememberedLoginAvailable.value = rememberCipher.isNotEmpty()
            android.util.Log.i(TAG, "收银员登录成功: $cashierName code=$code branchId=$branchId tokenLen=${token.length}")

            // The logged-in flag is raised before the follow-up syncs start.
            _loggedIn.value = true
            onResult(true, "登录成功：$cashierName")

            // 登录成功后立即拉取商品目录和活动
            syncProductsFromServer()
            syncPromotionsFromServer()
            // 拉取优惠券；失败不阻断后续步骤
            runCatching { com.selvolix.weighingscale.data.remote.SyncManager.getInstance(context).syncCoupons() }
            // 登录后拉取功能开关
            fetchFeatureFlags()
            // 自动完成终端签到
            autoSqbCheckin()
            // 拉取收银支付通道列表
            loadCashierChannels()
        } else {
            // 服务器未返回成功 → 尝试离线登录
            tryOfflineLogin(code, password, onResult)
        }
    } catch (e: Exception) {
        android.util.Log.e(TAG, "收银员登录异常", e)
        // Exceptions, including JSON parse errors on resp.data, also go to offline login rather
        // than straight to an error message.
        tryOfflineLogin(code, password, onResult)
    }
}
