/*
 * Drives SyncSettingsActivity through its views against a StandInServer in one ordered scenario,
 * with each step depending on the last. Saving sets NetworkClient's base URL. A connection test
 * then succeeds, and a sync fills the local product store. Once the server is stopped, the
 * connection test fails. An unsaved URL is tried without replacing the saved one. Results are read
 * from the message view of the latest dialog.
 */
package com.selvolix.weighingscale.ui.settings

import android.app.Application
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.runBlocking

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
        // Saving alone must update the shared NetworkClient.
        assertEquals(url, NetworkClient.getInstance(activity).baseUrl)

        activity.findViewById<Button>(R.id.btn_test_connection).performClick()
        // Idling the main looper runs the posted result so its dialog is showing.
        ShadowLooper.idleMainLooper()
        assertEquals("服务器连接正常！", message())

        // 立即同步：替身服务器的商品进入本地库
        activity.findViewById<Button>(R.id.btn_sync_now).performClick()
        // The sync completes off the main thread, so the test sleeps and idles the looper for up
        // to 10 seconds until the success dialog appears.
        val deadline = System.currentTimeMillis() + 10_000
        while (message() != "所有数据同步成功！" && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        assertEquals("所有数据同步成功！", message())
        // The local store must hold the five products the server returned.
        assertEquals(5, runBlocking { OfflineRepository.getInstance(activity).getProducts() }.size)

        // 服务器停掉后，测试连接报失败
        server.stop()
        activity.findViewById<Button>(R.id.btn_test_connection).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("无法连接到服务器，请检查网络和服务器地址是否正确。", message())

        // 未保存的地址只用于测试连接，不替换正在使用的地址
        val shown = ShadowDialog.getLatestDialog()
        // Port 1 is expected to refuse the connection.
        activity.findViewById<EditText>(R.id.et_server_url).setText("http://127.0.0.1:1")
        activity.findViewById<Button>(R.id.btn_test_connection).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== shown }
        assertEquals(url, NetworkClient.getInstance(activity).baseUrl)
    }

    /**
     * Returns null when no dialog has been shown or it has no message view.
     */
    private fun message() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
