/*
 * Picks between the login screen and the main weighing screen from the logged-in state, and wires
 * each screen callback to a small action object built on the activity. While logged in, it also
 * runs an idle auto-lock timer. Every user interaction bumps a counter flow, a collector restarts
 * a countdown on each new value, and the view model's logout is called when the countdown
 * finishes.
 */
package com.selvolix.weighingscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.login.LoginScreen
import com.selvolix.weighingscale.ui.main.MainScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** Shows the login screen until the cashier is logged in, then the main weighing screen. */
internal class MainContent(
    private val activity: MainActivity,
    private val loggedInDelegate: androidx.compose.runtime.State<Boolean>,
    private val loginSettingsDelegate: androidx.compose.runtime.State<CashierSettings>,
    private val autoLoginNoticeDelegate: androidx.compose.runtime.State<String?>,
    private val autoLoggingInDelegate: androidx.compose.runtime.State<Boolean>,
    private val canDirectLoginDelegate: androidx.compose.runtime.State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state value during composition means a change in login state recomposes and
        // switches branches.
        if (!loggedInDelegate.value) {
            val currentLoginSettings by loginSettingsDelegate
            val currentAutoLoginNotice by autoLoginNoticeDelegate
            val currentAutoLoggingIn by autoLoggingInDelegate
            val currentCanDirectLogin by canDirectLoginDelegate

            // A null auto-login notice is passed to the screen as an empty string.
            LoginScreen(
                settings = currentLoginSettings,
                autoLoginNotice = currentAutoLoginNotice.orEmpty(),
                autoLoggingIn = currentAutoLoggingIn,
                canDirectLogin = currentCanDirectLogin,
                onDirectLogin = DirectLoginAction(activity),
                onSwitchAccount = SwitchAccountAction(activity),
                onLogin = LoginWithPasswordAction(activity),
                onServerSettings = LaunchSyncSettingsAction(activity),
            )
        } else {
            val vm = activity.viewModel
            val settings = loginSettingsDelegate.value
            // 自动锁屏：每次操作重新计时，闲置 autoLockTimeout 秒后回到登录页（锁屏不清除记住的账号）
            val interactions = remember { MutableStateFlow(0L) }
            // Changing either setting cancels the running timer and relaunches the effect with the
            // new values.
            LaunchedEffect(settings.autoLockEnabled, settings.autoLockTimeout) {
                // collectLatest cancels a pending delay whenever the counter changes: with a
                // 60-second timeout, an interaction at 50 s restarts a full 60000 ms wait. When
                // auto-lock is disabled, the block returns without collecting.
                if (settings.autoLockEnabled) interactions.collectLatest { delay(settings.autoLockTimeout * 1000L); vm.logout() }
            }
            MainScreen(
                viewModel = vm,
                settings = settings,
                onUploadLogs = UploadLogsAction(activity),
                onUserInteraction = { activity.setupFullScreen(); activity.keepScreenOn(); interactions.value++ },
                onExitSystem = ExitSystemAction(activity),
                onDebugClick = OpenDebugAction(activity),
                onAdminClick = OpenAdminAction(activity),
                onMarketingClick = OpenMarketingAction(activity),
                onSettingClick = LaunchSyncSettingsAction(activity),
                onLockScreen = vm::logout,
                onCustomerDisplayUpdate = UpdateCustomerDisplayAction(activity),
            )
        }
    }
}
