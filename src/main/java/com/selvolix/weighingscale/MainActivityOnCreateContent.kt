/*
 * Builds the activity's root screen: a full-size surface in the background colour hosting
 * MainContent with the login states, and, while the activity's update prompt state holds a value,
 * a rounded, elevated card near the top drawn over that content. invoke reads the prompt value
 * during composition and hands the login states to MainContent unread.
 */
package com.selvolix.weighingscale

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.CashierSettings

/**
 * The login values stay wrapped in State holders, so MainContent reads their current values itself
 * rather than receiving a copy taken here.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val loggedIn: State<Boolean>,
    private val loginSettings: State<CashierSettings>,
    private val autoLoginNotice: State<String?>,
    private val autoLoggingIn: State<Boolean>,
    private val canDirectLogin: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Box draws its children in order, so the update card declared after the Surface is drawn
        // on top of the main content.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The first call only builds the MainContent object; the trailing () invokes it,
                // which is what composes it.
                MainContent(
                    activity,
                    loggedIn,
                    loginSettings,
                    autoLoginNotice,
                    autoLoggingIn,
                    canDirectLogin,
                )()
            }

            // Update prompt overlaid at the top of the screen.
            val versionInfo = activity.updatePromptState.value
            // With a null value neither the card nor the effect is composed, and a running effect
            // is cancelled.
            if (versionInfo != null) {
                // Keyed on versionInfo, so UpdatePromptShown runs once per distinct value; a new
                // value cancels the running block and starts it again.
                LaunchedEffect(versionInfo, block = UpdatePromptShown(activity, versionInfo))
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // Padding comes before fillMaxWidth, so the card spans the width minus 24 dp
                    // per side, 60 dp below the top.
                    Surface(
                        modifier = Modifier
                            .padding(
                                start = 24.dp,
                                top = 60.dp,
                                end = 24.dp,
                                bottom = 0.dp,
                            )
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 8.dp,
                    ) {
                        MainActivityOnCreateInfoCard(versionInfo, activity)
                    }
                }
            }
        }
    }
}
