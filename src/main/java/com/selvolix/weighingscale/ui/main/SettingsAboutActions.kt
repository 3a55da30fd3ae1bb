/*
 * Builds the click handlers for the about-and-help rows. The update and install actions take an
 * app Context and a dismiss callback. The help and contact actions need the hosting MainActivity,
 * which is found by unwrapping the composition's Context through ContextWrapper.baseContext.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.selvolix.weighingscale.ContactSupportAction
import com.selvolix.weighingscale.MainActivity
import com.selvolix.weighingscale.OpenHelpAction

/** 设置页"关于与帮助"各行的点击动作 */
internal fun checkUpdateAction(appContext: Context, onDismiss: () -> Unit): () -> Unit = CheckForUpdateAction(appContext, onDismiss)

internal fun downloadInstallAction(appContext: Context, onDismiss: () -> Unit): () -> Unit = AutoUpgradeAction(appContext, onDismiss)

/**
 * The activity is resolved during composition, so the returned action is bound to that activity
 * instance.
 */
@Composable
internal fun helpAction(): () -> Unit = OpenHelpAction(LocalContext.current.mainActivity())

@Composable
internal fun contactAction(): () -> Unit = ContactSupportAction(LocalContext.current.mainActivity())

/** 设置面板在底部弹窗里，LocalContext 是包着 MainActivity 的 ContextWrapper */
private tailrec fun Context.mainActivity(): MainActivity = this as? MainActivity ?: (this as ContextWrapper).baseContext.mainActivity()
