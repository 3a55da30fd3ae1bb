/*
 * Attaches a customer member to the current sale and maintains the member list behind the member
 * management page. Attaching or detaching a member writes it into uiState and passes the new state
 * through recalcCart, so cart totals are recomputed. Every member write goes to the offline
 * repository first, is then queued for upload through EnhancedSyncManager, and finally the members
 * list in state is reloaded from the repository. A balance change stores its BalanceRecord before
 * the member itself, and a new member also gets a welcome coupon from CouponService.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.BalanceRecordType
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberStatus
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.repository.searchMember
import com.selvolix.weighingscale.service.CouponService
import com.selvolix.weighingscale.service.MemberPointsManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── 会员：查找/登记挂到本单，充值、赠积分，会员管理页的保存与删除（本地保存，经离线队列上传） ──

fun MainViewModel.showMemberDialog() = _uiState.update { it.copy(showMemberDialog = true) }

fun MainViewModel.hideMemberDialog() = _uiState.update { it.copy(showMemberDialog = false) }

/** 按手机号、会员号或姓名查找会员，找到即挂到本单。 */
fun MainViewModel.searchMember(query: String) {
    viewModelScope.launch {
        val member = searchMember(query, offlineRepository)
        _uiState.update {
            // On a miss the attached member is left unchanged and the dialog stays open with the
            // message; on a hit the dialog closes and the member's points are copied into
            // memberPoints.
            if (member == null) it.copy(memberSearchResult = "未找到会员：$query")
            else recalcCart(it.copy(currentMember = member, memberPoints = member.points, memberSearchResult = "${member.name} ${member.level.displayName}", showMemberDialog = false))
        }
    }
}

/** 手机号登记新会员并挂到本单。 */
fun MainViewModel.registerMemberByPhone(phone: String) {
    // A blank phone is rejected before any coroutine starts, so no member is created with an empty
    // card number.
    if (phone.isBlank()) { _uiState.update { it.copy(memberSearchResult = "请输入手机号") }; return }
    viewModelScope.launch {
        // If no member matches, one is created with the phone as card number and a name of 会员 plus
        // the last four digits (13800001234 gives 会员1234), then saved as new.
        val member = memberByPhone(phone)
        _uiState.update {
            recalcCart(it.copy(currentMember = member, memberPoints = member.points, memberSearchResult = "${member.name} ${member.level.displayName}", showMemberDialog = false))
        }
    }
}

/**
 * Resets memberPoints to 0 and the search text, and recomputes totals without a member.
 */
fun MainViewModel.clearMember() =
    _uiState.update { recalcCart(it.copy(currentMember = null, memberPoints = 0, memberSearchResult = "")) }

/**
 * Order is local save, then upload queue, then a reload of the list, so state shows what was
 * actually stored.
 */
private suspend fun MainViewModel.saveMemberRecord(member: Member) {
    offlineRepository.saveMember(member)
    EnhancedSyncManager.getInstance(context).queueMemberUpdate(member)
    _uiState.update { it.copy(members = offlineRepository.getMembers()) }
}

/** 新会员：保存上传，并按优惠券模板的新会员规则发券。 */
private suspend fun MainViewModel.saveNewMember(member: Member) {
    saveMemberRecord(member)
    // The coupon is issued only after the member is saved; memberByPhone and saveMember with isNew
    // both take this path.
    CouponService.getInstance(context).issueWelcomeCoupon(member)
}

/** 按手机号找会员，没有则以手机号为卡号登记新会员。 */
internal suspend fun MainViewModel.memberByPhone(phone: String): Member = offlineRepository.searchMember(phone)
    ?: Member(cardNumber = phone, name = "会员${phone.takeLast(4)}", phone = phone, branchId = _uiState.value.settings.branchId)
        .also { saveNewMember(it) }

/** 余额变动（amount 可为负）：记余额流水，与会员一起经离线队列上传；返回变动后的会员。 */
internal suspend fun MainViewModel.changeMemberBalance(
    member: Member, amount: Double, type: BalanceRecordType, description: String, orderId: String? = null
): Member {
    // The new balance is rounded to cents: 12.34 plus -5.10 gives 7.24 rather than a long binary
    // fraction.
    val updated = member.copy(balance = Math.round((member.balance + amount) * 100.0) / 100.0, updatedAt = System.currentTimeMillis())
    val s = _uiState.value.settings
    // The record carries the balance after the change and the cashier from settings as operator.
    val record = BalanceRecord(
        memberId = member.id, memberCard = member.cardNumber, type = type, amount = amount, balance = updated.balance,
        orderId = orderId, description = description, operatorId = s.cashierId, operatorName = s.cashierName,
    )
    // The record is stored and queued before the member, and the member save also refreshes the
    // members list.
    offlineRepository.saveBalanceRecord(record)
    EnhancedSyncManager.getInstance(context).queueBalanceRecord(record)
    saveMemberRecord(updated)
    return updated
}

/** 余额充值：记余额流水并上传。 */
fun MainViewModel.rechargeMemberBalance(memberId: String, amount: Double) {
    viewModelScope.launch {
        // An unknown id ends the coroutine silently, with no toast.
        val member = offlineRepository.getMemberById(memberId) ?: return@launch
        val updated = changeMemberBalance(member, amount, BalanceRecordType.RECHARGE, "收银台充值")
        _uiState.update { it.copy(toastMessage = "充值成功，余额 ¥%.2f".format(updated.balance)) }
    }
}

fun MainViewModel.addMemberPoints(memberId: String, points: Int) {
    viewModelScope.launch {
        val member = offlineRepository.getMemberById(memberId) ?: return@launch
        val s = _uiState.value.settings
        // MemberPointsManager returns a record whose balance is the new points total; only the
        // matching entry in the members list is patched with it.
        val record = MemberPointsManager.getInstance(context).adjustPoints(member, points, "收银台赠送积分", s.cashierId, s.cashierName)
        _uiState.update {
            it.copy(members = it.members.map { m -> if (m.id == memberId) m.copy(points = record.balance) else m },
                toastMessage = "已赠送 $points 积分，当前 ${record.balance}")
        }
    }
}

fun MainViewModel.saveMember(member: Member, isNew: Boolean) {
    viewModelScope.launch {
        // isNew alone decides whether the welcome coupon is issued.
        if (isNew) saveNewMember(member) else saveMemberRecord(member)
        _uiState.update { it.copy(toastMessage = if (isNew) "会员已新增" else "会员已保存") }
    }
}

fun MainViewModel.deleteMember(memberId: String, name: String) {
    viewModelScope.launch {
        val members = offlineRepository.getMembers()
        // Removal rewrites the whole stored list without that id.
        offlineRepository.saveMembers(members.filterNot { it.id == memberId })
        // 删除也经上传队列告知服务器：以已删除状态上传
        members.find { it.id == memberId }?.let {
            // The copy read before removal is queued with DELETED status; if the id was not found,
            // nothing is queued.
            EnhancedSyncManager.getInstance(context).queueMemberUpdate(it.copy(status = MemberStatus.DELETED, updatedAt = System.currentTimeMillis()))
        }
        _uiState.update { it.copy(members = offlineRepository.getMembers(), toastMessage = "已删除会员 $name") }
    }
}

/** 会员管理页搜索：姓名、手机号或卡号包含关键字。 */
fun MainViewModel.searchMembers(query: String) {
    viewModelScope.launch {
        val q = query.trim()
        val all = offlineRepository.getMembers()
        // A query that is empty after trimming shows all members; otherwise the match is a
        // case-sensitive substring test on name, phone or card number.
        _uiState.update { it.copy(members = if (q.isEmpty()) all else all.filter { m -> q in m.name || q in m.phone || q in m.cardNumber }) }
    }
}
