package com.selvolix.weighingscale.ui.settings

import android.app.Application
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncSettingsActivityTest {
    private val server = StandInServer()

    @After fun stop() = server.stop()

    @Test
    fun savedServerUrlIsUsedAndTheConnectionTestReachesIt() {
        val url = "http://127.0.0.1:${server.start(0)}"
        val activity = Robolectric.buildActivity(SyncSettingsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_server_url).setText(url)
        activity.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(url, NetworkClient.getInstance(activity).baseUrl)

        activity.findViewById<Button>(R.id.btn_test_connection).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("服务器连接正常！", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
