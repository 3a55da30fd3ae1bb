/*
 * Shows the in-app update prompt card: the new version and the installed version in the title, the
 * optional release notes, and an action row aligned to the right. Both buttons take click handlers
 * built from the activity, and a forced update shows only the upgrade button.
 */
package com.selvolix.weighingscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.util.AppUpdater

/** 升级提示浮层卡片：版本与说明，【立即升级】/【稍后提醒】（强制更新时无稍后）。 */
@Composable
internal fun MainActivityOnCreateInfoCard(info: AppUpdater.VersionInfo, activity: MainActivity) {
    Column(Modifier.padding(16.dp)) {
        // The installed version is read from NetworkClient on every recomposition, not taken from
        // VersionInfo.
        Text("发现新版本 v${info.version}（当前 v${NetworkClient.getInstance(activity).getAppVersion()}）", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (info.updateDesc.isNotEmpty()) Text(info.updateDesc, Modifier.padding(top = 8.dp), fontSize = 14.sp)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            // When forceUpdate is true this button is not composed, so "立即升级" is the only way to
            // close the card.
            if (!info.forceUpdate) TextButton(onClick = ClearUpdatePromptLater(activity)) { Text("稍后提醒") }
            Button(onClick = ClearUpdatePrompt(activity)) { Text("立即升级") }
        }
    }
}
