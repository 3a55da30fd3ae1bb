package com.selvolix.weighingscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.login.LoginScreen
import com.selvolix.weighingscale.ui.main.MainScreen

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
        // Reading this state inside composition makes a change in login status recompose and swap
        // between the two screens.
        if (!loggedInDelegate.value) {
            // Each delegated read subscribes this branch, so the login screen recomposes when
            // settings, the notice, auto-login progress or direct-login availability change.
            val currentLoginSettings by loginSettingsDelegate
            val currentAutoLoginNotice by autoLoginNoticeDelegate
            val currentAutoLoggingIn by autoLoggingInDelegate
            val currentCanDirectLogin by canDirectLoginDelegate

            LoginScreen(
                settings = currentLoginSettings,
                autoLoginNotice = currentAutoLoginNotice,
                autoLoggingIn = currentAutoLoggingIn,
                canDirectLogin = currentCanDirectLogin,
                onLogin = activity::onLoginClick,
                onCancel = activity::onLoginCancel,
                onRoleLoginResult = activity::onLoginResult,
                onSwitchAccount = activity::onSwitchAccount,
            )
        } else {
            // The view model is only read after login, so the login screen never touches it.
            val vm = activity.viewModel
            MainScreen(
                viewModel = vm,
                onItemSelected = activity::onItemSelected,
                onTare = activity::onTare,
                onZero = activity::onZero,
                onPrint = activity::onPrint,
                onSave = activity::onSave,
                onSettings = activity::onSettings,
                onLogout = activity::onLogout,
                onRefresh = activity::onRefresh,
                onHelp = activity::onHelp,
                onAbout = activity::onAbout,
                onExit = activity::onExit,
                onUpdateCheck = activity::onUpdateCheck,
            )
        }
    }
}
