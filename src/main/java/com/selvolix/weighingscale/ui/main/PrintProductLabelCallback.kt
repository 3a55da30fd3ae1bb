/*
 * Handles a label print result as a (Boolean, String) callback: it logs the result, stores a toast
 * message in UI state, then shows an Android toast.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import android.widget.Toast

import com.selvolix.weighingscale.data.model.LabelTemplate

import kotlinx.coroutines.flow.update

class PrintProductLabelCallback(private val model: MainViewModel, private val template: LabelTemplate) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        Log.d(model.TAG, "Print label result: $success - $msg")
        model._uiState.update {
            it.copy(toastMessage = if (success) "✅ 价签打印成功" else "❌ 价签打印失败: $msg")
        }
        // Unlike the message in UI state, this long toast names the template on success.
        Toast.makeText(model.context, if (success) "价签打印成功(${template.name})" else "打印失败: $msg", Toast.LENGTH_LONG).show()
    
}
}
