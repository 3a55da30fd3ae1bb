package com.selvolix.weighingscale.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.LabelTemplateType
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps templates as JSON files under getDataDir(), with all file I/O on Dispatchers.IO. Read and
 * write failures are logged and swallowed, never thrown to callers.
 */
class OfflineRepository(
    private val gson: Gson
) {
    private val TAG = "OfflineRepository"

    // ============== 小票模板 ==============

    suspend fun getReceiptTemplates(): List<ReceiptTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "receipt_templates.json")
            if (file.exists()) {
                // The anonymous TypeToken subclass keeps the List element type, which erasure
                // would otherwise lose, so Gson builds ReceiptTemplate objects.
                val type = object : TypeToken<List<ReceiptTemplate>>() {}.type
                // Gson returns null for an empty file, so an empty file reads as an empty list.
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get receipt templates: ${e.message}")
            emptyList()
        }
    }

    suspend fun getSelectedReceiptTemplate(): ReceiptTemplate? = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "selected_receipt_template.json")
            if (file.exists()) {
                // An empty file gives null here, the same as a missing file.
                gson.fromJson(file.readText(), ReceiptTemplate::class.java)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get selected receipt template: ${e.message}")
            null
        }
    }

    suspend fun saveSelectedReceiptTemplate(template: ReceiptTemplate) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "selected_receipt_template.json")
            // writeText replaces the whole file. On failure the exception is only logged and the
            // caller is not told.
            file.writeText(gson.toJson(template))
            Log.d(TAG, "Selected receipt template saved: ${template.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save selected receipt template: ${e.message}")
        }
    }

    // ============== 标签模板 ==============

    suspend fun saveLabelTemplates(templates: List<LabelTemplate>) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "label_templates.json")
            file.writeText(gson.toJson(templates))
            Log.d(TAG, "Saved ${templates.size} label templates")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save label templates: ${e.message}")
        }
    }

    suspend fun getLabelTemplates(): List<LabelTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "label_templates.json")
            if (file.exists()) {
                val type = object : TypeToken<List<LabelTemplate>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get label templates: ${e.message}")
            emptyList()
        }
    }

    suspend fun getSelectedLabelTemplate(): LabelTemplate? = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "selected_label_template.json")
            if (file.exists()) {
                gson.fromJson(file.readText(), LabelTemplate::class.java)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get selected label template: ${e.message}")
            null
        }
    }

    suspend fun saveSelectedLabelTemplate(template: LabelTemplate) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "selected_label_template.json")
            file.writeText(gson.toJson(template))
            Log.d(TAG, "Selected label template saved: ${template.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save selected label template: ${e.message}")
        }
    }

    // ============== 默认模板 ==============

    suspend fun getDefaultReceiptTemplate(): ReceiptTemplate {
        val selected = getSelectedReceiptTemplate()
        if (selected != null) return selected
        // Fallback order is the stored selection, then the first listed template with isDefault
        // set, then a built-in template that is not written to disk.
        return getReceiptTemplates().find { it.isDefault } ?: createDefaultReceiptTemplate()
    }

    suspend fun getDefaultLabelTemplate(type: LabelTemplateType = LabelTemplateType.STANDARD_78X38): LabelTemplate {
        val selected = getSelectedLabelTemplate()
        // A stored selection is used only when its type matches the requested one. Otherwise the
        // first stored template of that type is taken, regardless of its isDefault flag.
        if (selected != null && selected.templateType == type) return selected
        return getLabelTemplates().find { it.templateType == type } ?: createDefaultLabelTemplate(type)
    }

    suspend fun getDefaultBlankLabelTemplate(): LabelTemplate = getDefaultLabelTemplate(LabelTemplateType.BLANK_40X30)
    suspend fun getDefaultStandardLabelTemplate(): LabelTemplate = getDefaultLabelTemplate(LabelTemplateType.STANDARD_78X38)

    private fun createDefaultReceiptTemplate() = ReceiptTemplate(
        id = "default_receipt",
        name = "默认模板",
        isDefault = true,
        shopName = "示例商店",
        shopNameBold = true,
        showShopName = true,
        tableHeaderBold = true,
        showPosId = true,
        showDatetime = true,
        showOrderNo = true,
        showPayMethod = true,
        footer = "谢谢惠顾，欢迎下次光临！",
        paperWidth = 58
    )
}
