package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.BalanceRecordType
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.service.MemberPointsManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── 会员：查找/登记挂到本单，充值、赠积分，会员管理页的保存与删除（本地保存，经离线队列上传） ──

fun MainViewModel.showMemberDialog() = _uiState.update { it.copy(showMemberDialog = true) }

fun MainViewModel.hideMemberDialog() = _uiState.update { it.copy(showMemberDialog = false) }

/** 按手机号或会员 ID 查找会员，找到即挂到本单。 */
fun MainViewModel.searchMember(query: String) {
    viewModelScope.launch {
        val member = offlineRepository.searchMember(query)
        _uiState.update {
            if (member == null) it.copy(memberSearchResult = "未找到会员：$query")
            else recalcCart(it.copy(currentMember = member, memberPoints = member.points, memberSearchResult = "${member.name} ${member.level.displayName}", showMemberDialog = false))
        }
    }
}

/** 手机号登记新会员并挂到本单。 */
fun MainViewModel.registerMemberByPhone(phone: String) {
    if (phone.isBlank()) { _uiState.update { it.copy(memberSearchResult = "请输入手机号") }; return }
    viewModelScope.launch {
        val member = offlineRepository.searchMember(phone)
            ?: Member(cardNumber = phone, name = "会员${phone.takeLast(4)}", phone = phone, branchId = _uiState.value.settings.branchId)
                .also { saveMemberRecord(it) }
        _uiState.update {
            recalcCart(it.copy(currentMember = member, memberPoints = member.points, memberSearchResult = "${member.name} ${member.level.displayName}", showMemberDialog = false))
        }
    }
}

fun MainViewModel.clearMember() =
    _uiState.update { recalcCart(it.copy(currentMember = null, memberPoints = 0, memberSearchResult = "")) }

private suspend fun MainViewModel.saveMemberRecord(member: Member) {
    offlineRepository.saveMember(member)
    EnhancedSyncManager.getInstance(context).queueMemberUpdate(member)
    _uiState.update { it.copy(members = offlineRepository.getMembers()) }
}

/** 余额充值：记余额流水并上传。 */
fun MainViewModel.rechargeMemberBalance(memberId: String, amount: Double) {
    viewModelScope.launch {
        val member = offlineRepository.getMemberById(memberId) ?: return@launch
        val updated = member.copy(balance = member.balance + amount, updatedAt = System.currentTimeMillis())
        val s = _uiState.value.settings
        val record = BalanceRecord(
            memberId = member.id, memberCard = member.cardNumber, type = BalanceRecordType.RECHARGE, amount = amount,
            balance = updated.balance, description = "收银台充值", operatorId = s.cashierId, operatorName = s.cashierName,
        )
        offlineRepository.saveBalanceRecord(record)
        EnhancedSyncManager.getInstance(context).queueBalanceRecord(record)
        saveMemberRecord(updated)
        _uiState.update { it.copy(toastMessage = "充值成功，余额 ¥%.2f".format(updated.balance)) }
    }
}

fun MainViewModel.addMemberPoints(memberId: String, points: Int) {
    viewModelScope.launch {
        val member = offlineRepository.getMemberById(memberId) ?: return@launch
        val s = _uiState.value.settings
        val record = MemberPointsManager.getInstance(context).adjustPoints(member, points, "收银台赠送积分", s.cashierId, s.cashierName)
        _uiState.update { it.copy(toastMessage = "已赠送 $points 积分，当前 ${record.balance}") }
    }
}

fun MainViewModel.saveMember(member: Member, isNew: Boolean) {
    viewModelScope.launch {
        saveMemberRecord(member)
        _uiState.update { it.copy(toastMessage = if (isNew) "会员已新增" else "会员已保存") }
    }
}

fun MainViewModel.deleteMember(memberId: String, name: String) {
    viewModelScope.launch {
        offlineRepository.saveMembers(offlineRepository.getMembers().filterNot { it.id == memberId })
        _uiState.update { it.copy(members = offlineRepository.getMembers(), toastMessage = "已删除会员 $name") }
    }
}

/** 会员管理页搜索：姓名、手机号或卡号包含关键字。 */
fun MainViewModel.searchMembers(query: String) {
    viewModelScope.launch {
        val q = query.trim()
        val all = offlineRepository.getMembers()
        _uiState.update { it.copy(members = if (q.isEmpty()) all else all.filter { m -> q in m.name || q in m.phone || q in m.cardNumber }) }
    }
}
