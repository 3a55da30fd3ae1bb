/*
 * Lets the user edit the server address, test a connection and start a full sync, and shows the
 * branch ID, device ID, last sync time and number of pending orders. onCreate binds the layout,
 * gets the NetworkClient and SyncManager singletons, wires the buttons and then fills the screen.
 * Saving writes the address to the client at once and to the stored settings in a coroutine. A
 * sync always runs saveSettings first, then reports progress through a callback that updates the
 * views on the main thread and refreshes the screen on success.
 */
package com.selvolix.weighingscale.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.remote.SyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.databinding.ActivitySyncSettingsBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 数据同步设置页面
 * 
 * 功能：
 * - 配置服务器地址
 * - 查看同步状态
 * - 手动触发同步
 */
class SyncSettingsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivitySyncSettingsBinding
    private lateinit var networkClient: NetworkClient
    private lateinit var syncManager: SyncManager
    /**
     * Used only from loadCurrentSettings, which runs in onCreate or inside runOnUiThread, so this
     * single formatter is only touched on the main thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySyncSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Both lateinit fields must be set before loadCurrentSettings reads them, or it throws
        // UninitializedPropertyAccessException.
        networkClient = NetworkClient.getInstance(this)
        syncManager = SyncManager.getInstance(this)
        
        setupViews()
        loadCurrentSettings()
    }
    
    private fun setupViews() {
        // If wiring fails, the error is logged and shown, and the screen stays open with any
        // listeners set before the failure still active.
        try {
            binding.btnSave.setOnClickListener {
                saveSettings()
            }
            
            binding.btnTestConnection.setOnClickListener {
                testConnection()
            }
            
            binding.btnSyncNow.setOnClickListener {
                startSync()
            }
            
            binding.toolbar.setNavigationOnClickListener {
                finish()
            }
        } catch (e: Exception) {
            android.util.Log.e("SyncSettingsActivity", "setupViews error: ${e.message}", e)
            android.widget.Toast.makeText(this, "初始化界面出错: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun loadCurrentSettings() {
        // 加载服务器地址
        binding.etServerUrl.setText(networkClient.baseUrl)
        
        // 加载门店ID和设备ID
        binding.tvBranchId.text = "门店ID: ${networkClient.branchId}"
        binding.tvDeviceId.text = "设备ID: ${networkClient.deviceId}"
        
        // 加载最后同步时间
        val lastSyncTime = networkClient.lastSyncTime
        // Zero or a negative value is treated as never synced.
        if (lastSyncTime > 0) {
            binding.tvLastSyncTime.text = "最后同步: ${dateFormat.format(Date(lastSyncTime))}"
        } else {
            binding.tvLastSyncTime.text = "从未同步"
        }
        
        // 加载待同步订单数量
        val pendingCount = syncManager.getPendingSyncCount()
        binding.tvPendingOrders.text = "待同步订单: $pendingCount"
    }
    
    private fun saveSettings() {
        val serverUrl = binding.etServerUrl.text.toString().trim()
        
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            Toast.makeText(this, "服务器地址格式错误", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 保存服务器地址
        networkClient.baseUrl = serverUrl
        
        // 更新本地设置
        lifecycleScope.launch {
            // The "saved" toast below appears without waiting for this coroutine, so it shows
            // before the repository write finishes.
            val repository = OfflineRepository.getInstance(this@SyncSettingsActivity)
            val currentSettings = repository.getSettings()
            // copy keeps every other stored setting and replaces only serverUrl.
            val newSettings = currentSettings.copy(serverUrl = serverUrl)
            repository.saveSettings(newSettings)
        }
        
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
    }
    
    private fun testConnection() {
        val serverUrl = binding.etServerUrl.text.toString().trim()
        
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            Toast.makeText(this, "服务器地址格式错误", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 显示进度
        binding.progressBar.visibility = View.VISIBLE
        // Disabling the button prevents a second test from starting while one is running.
        binding.btnTestConnection.isEnabled = false
        
        // The client's base URL is switched for the check only, then set back to the previous
        // address, so a test does not change the address in use unless Save is pressed.
        lifecycleScope.launch {
            // 设置服务器地址
            val previousUrl = networkClient.baseUrl
            networkClient.baseUrl = serverUrl
            
            // 测试网络连接
            val isConnected = networkClient.isNetworkAvailable()
            if (networkClient.baseUrl == serverUrl) {
                networkClient.baseUrl = previousUrl
            }
            
            // lifecycleScope runs on the main dispatcher, so the views can be updated here
            // directly.
            binding.progressBar.visibility = View.GONE
            binding.btnTestConnection.isEnabled = true
            
            if (isConnected) {
                AlertDialog.Builder(this@SyncSettingsActivity)
                    .setTitle("连接成功")
                    .setMessage("服务器连接正常！")
                    .setPositiveButton("确定", null)
                    .show()
            } else {
                // On failure, the extra button moves focus to the address field so the user can
                // correct it.
                AlertDialog.Builder(this@SyncSettingsActivity)
                    .setTitle("连接失败")
                    .setMessage("无法连接到服务器，请检查网络和服务器地址是否正确。")
                    .setPositiveButton("确定", null)
                    .setNegativeButton("检查设置") { _, _ ->
                        binding.etServerUrl.requestFocus()
                    }
                    .show()
            }
        }
    }
    
    /**
     * saveSettings only toasts and returns on a blank or malformed address. The sync below does
     * not start in that case.
     */
    private fun startSync() {
        // 先保存设置
        saveSettings()
        // saveSettings returns nothing, so its two checks are repeated here to decide whether to
        // sync. Both places must apply the same rules.
        val serverUrl = binding.etServerUrl.text.toString().trim()
        if (serverUrl.isEmpty() || (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))) {
            return
        }
        
        // 显示进度
        binding.progressBar.visibility = View.VISIBLE
        binding.btnSyncNow.isEnabled = false
        
        lifecycleScope.launch {
            // Each callback posts its view updates through runOnUiThread, so they are applied on
            // the main thread whichever thread SyncManager calls them from.
            syncManager.syncAll(object : SyncManager.SyncCallback {
                override fun onStart() {
                    runOnUiThread {
                        binding.tvSyncStatus.text = "开始同步..."
                    }
                }
                
                // current and total are ignored; only the message text is shown.
                override fun onProgress(current: Int, total: Int, message: String) {
                    runOnUiThread {
                        binding.tvSyncStatus.text = message
                    }
                }
                
                override fun onSuccess() {
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                        binding.btnSyncNow.isEnabled = true
                        binding.tvSyncStatus.text = "同步完成"
                        // Reloading updates the last sync time and pending count that the sync has
                        // just changed.
                        loadCurrentSettings()
                        
                        AlertDialog.Builder(this@SyncSettingsActivity)
                            .setTitle("同步完成")
                            .setMessage("所有数据同步成功！")
                            .setPositiveButton("确定", null)
                            .show()
                    }
                }
                
                // The button is re-enabled so the user can retry, and SyncManager's message
                // becomes the dialog text.
                override fun onError(message: String) {
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                        binding.btnSyncNow.isEnabled = true
                        binding.tvSyncStatus.text = "同步失败"
                        
                        AlertDialog.Builder(this@SyncSettingsActivity)
                            .setTitle("同步失败")
                            .setMessage(message)
                            .setPositiveButton("确定", null)
                            .show()
                    }
                }
            })
        }
    }
    
    /**
     * 检查是否需要提示同步
     * @return true表示可以继续收银，false表示建议先同步
     */
    fun checkSyncStatus(): Boolean {
        // A lastSyncTime of 0 (never synced) is older than any cutoff, so it meets the age test.
        val lastSyncTime = networkClient.lastSyncTime
        val pendingCount = syncManager.getPendingSyncCount()
        
        // 如果超过24小时未同步，且没有待同步订单
        if (lastSyncTime < System.currentTimeMillis() - 24 * 60 * 60 * 1000 && pendingCount == 0) {
            // The dialog does not block, and "去同步" opens this same activity.
            AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("您已经超过24小时未同步数据，建议先进行数据同步。")
                .setPositiveButton("去同步") { _, _ ->
                    startActivity(Intent(this, SyncSettingsActivity::class.java))
                }
                .setNegativeButton("继续收银") { _, _ -> }
                .show()
            // false is returned as soon as the dialog is shown, before the user picks either
            // button.
            return false
        }
        
        // A sync within the last 24 hours, or any pending order, means no prompt is shown.
        return true
    }
}
