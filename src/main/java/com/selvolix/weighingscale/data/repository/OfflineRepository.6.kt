package com.selvolix.weighingscale.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.LabelTemplateType
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.ui.pages.DeliveryOrder
import com.selvolix.weighingscale.ui.pages.DeliveryStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineRepository {
    private val TAG = "OfflineRepository"

    private val gson = Gson()

    private fun createDefaultLabelTemplate(type: LabelTemplateType): LabelTemplate {
        // 按 id、名称、宽、高及是否显示商品信息构建默认模板
        val base: (String, String, Int, Int, Boolean) -> LabelTemplate = { id, name, width, height, showFields ->
            LabelTemplate(
                id, name, true, type, width, height,
                showFields, showFields, false, false, false, showFields, false, false, false, false,
                barcodeType = BarcodeType.CODE128
            )
        }
        // 按 LabelTemplateType 的声明顺序选择默认模板
        return when (type.ordinal) {
            // Selection uses the enum's ordinal, so reordering or inserting LabelTemplateType
            // constants changes which size each type gets. Ordinals above 7 fall through to the
            // 40×30 fallback, the only one with a 3 mm gap.
            0 -> base("default_blank_30x40", "空白价签 30×40mm", 30, 40, false)
            1 -> base("default_blank_32x20", "空白价签 32×20mm", 32, 20, false)
            2 -> base("default_blank_40x30", "空白价签 40×30mm", 40, 30, false)
            3 -> base("default_blank_60x40", "空白价签 60×40mm", 60, 40, false)
            4 -> base("default_std_38x70", "商品标价签 38×70mm", 38, 70, true)
            5 -> base("default_std_70x38a", "商品标价签 70×38mm(A)", 70, 38, true)
            6 -> base("default_std_70x38b", "商品标价签 70×38mm(B)", 70, 38, true)
            7 -> base("default_std_78x38", "商品标价签 78×38mm", 78, 38, true)
            else -> LabelTemplate(
                "default_fallback", "默认价签模板", true, type, 40, 30,
                true, true, false, false, false, true, false, false, false, false,
                gapMm = 3,
                barcodeType = BarcodeType.CODE128
            )
        }
    }

    // 保存配送单据列表
    suspend fun saveDeliveries(deliveries: List<DeliveryOrder>) = withContext(Dispatchers.IO) {
        try {
            val dataDir = getDataDir()
            val file = File(dataDir, "deliveries.json")
            val json = gson.toJson(deliveries)
            // Replaces the whole file on every save. A failure is only logged, so callers are not
            // told the list wasn't written.
            file.writeText(json)
            Log.d(TAG, "Saved ${deliveries.size} deliveries")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save deliveries: ${e.message}")
        }
    }
    
    // 获取配送单据列表
    suspend fun getDeliveries(): List<DeliveryOrder> = withContext(Dispatchers.IO) {
        try {
            val dataDir = getDataDir()
            val file = File(dataDir, "deliveries.json")
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<List<DeliveryOrder>>() {}.type
                // Gson returns null for an empty file, which becomes an empty list.
                gson.fromJson(json, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get deliveries: ${e.message}")
            // Read or parse errors also yield an empty list, so a later add would save a list
            // holding only the new order.
            emptyList()
        }
    }
    
    // 添加配送单据
    suspend fun addDelivery(delivery: DeliveryOrder) {
        val deliveries = getDeliveries().toMutableList()
        deliveries.add(delivery)
        saveDeliveries(deliveries)
    }
    
    // 更新配送单据状态
    suspend fun updateDeliveryStatus(deliveryId: String, status: DeliveryStatus) {
        val deliveries = getDeliveries().toMutableList()
        val index = deliveries.indexOfFirst { it.id == deliveryId }
        // An unknown id writes nothing.
        if (index >= 0) {
            val existing = deliveries[index]
            deliveries[index] = existing.copy(
                status = status,
                deliveredAt = if (status == DeliveryStatus.DELIVERED) {
                    System.currentTimeMillis()
                } else {
                    null
                }
            )
            saveDeliveries(deliveries)
        }
    }
    
    // 删除配送单据
    suspend fun deleteDelivery(deliveryId: String) {
        val deliveries = getDeliveries().toMutableList()
        // Removes every order with this id, duplicates included, and rewrites the file even when
        // none matched.
        deliveries.removeAll { it.id == deliveryId }
        saveDeliveries(deliveries)
    }
    
    // 保存会员
    suspend fun saveMember(member: Member): Int {
        return withContext(Dispatchers.IO) {
            val members = getMembers().toMutableList()
            // Upsert by id: the first match is replaced in place, otherwise the member is
            // appended.
            val existingIndex = members.indexOfFirst { it.id == member.id }
            if (existingIndex >= 0) {
                members[existingIndex] = member
            } else {
                members.add(member)
            }
            saveMembers(members)
        }
    }
    
    // 根据ID获取会员
    suspend fun getMemberById(memberId: String): Member? = withContext(Dispatchers.IO) {
        // Null when no member has this id.
        getMembers().find { it.id == memberId }
    }
    
}
