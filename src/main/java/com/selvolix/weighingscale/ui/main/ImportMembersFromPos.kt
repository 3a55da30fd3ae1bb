package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager

/** 把本机（POS）会员导入云端会员系统：逐个进入同步队列上传。 */
internal fun importMembersFromPos(context: Context, members: List<Member>) {
    val sync = EnhancedSyncManager.getInstance(context)
    members.forEach { sync.queueMemberUpdate(it) }
    Toast.makeText(context, "已提交导入 ${members.size} 位会员", Toast.LENGTH_SHORT).show()
}
