package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EnhancedSyncManager private constructor(context: Context) {

    companion object {
        private const val TAG = "EnhancedSyncManager"
        
        @Volatile
        private var instance: EnhancedSyncManager? = null
        
        fun getInstance(context: Context): EnhancedSyncManager {
            return instance ?: synchronized(this) {
                // Double-checked locking with the volatile field creates only one instance; the
                // application context is stored, so no Activity is held by the singleton.
                instance ?: EnhancedSyncManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    private val networkClient = NetworkClient.getInstance(context)
    private val localRepository = OfflineRepository(context)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gson = Gson()

    private suspend fun syncMembers(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSync = networkClient.getLastSyncTime()
            val response = networkClient.get<Any>("/api/sync/members/changes?since=$lastSync")

            if (!response.success) {
                return@withContext Result.failure(Exception(response.error ?: "同步会员失败"))
            }

            // A parse failure yields an empty list, so it reaches the keep-local branch instead of
            // failing the sync.
            val incoming = try {
                val body = response.data
                val jsonElement = when (body) {
                    is String -> if (body.isNotBlank()) gson.fromJson(body, Any::class.java) else null
                    else -> body
                }
                var cur = jsonElement
                // Unwraps at most three nested wrapper objects. At each level the first non-null
                // key in this order is followed.
                repeat(3) {
                    if (cur is Map<*, *>) {
                        val nxt = cur["data"]
                            ?: cur["list"]
                            ?: cur["members"]
                            ?: cur["promotions"]
                            ?: cur["coupons"]
                            ?: cur["rows"]
                        if (nxt != null) cur = nxt else return@repeat
                    }
                }
                when (cur) {
                    is List<*> -> cur.mapNotNull { it as? Member }
                    is Map<*, *> -> {
                        // The key order differs from the unwrap loop. When the final level is an
                        // object, "list" is tried before "data".
                        val listField = cur["list"] ?: cur["members"] ?: cur["promotions"] ?: cur["coupons"] ?: cur["rows"] ?: cur["data"]
                        (listField as? List<*>)?.mapNotNull { it as? Member } ?: emptyList()
                    }
                    else -> emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析数据文件列表失败", e)
                emptyList()
            }

            // 本次无增量时不写入空列表，避免覆盖本地会员数据。
            if (incoming.isEmpty()) {
                val existing = localRepository.getMembers()
                Log.i(TAG, "会员同步：本次无增量（或解析为空），保留本地会员 ${existing.size} 条")
                return@withContext Result.success(0)
            }

            val existing = localRepository.getMembers()
            val incomingIds = incoming.map { it.id }.toHashSet()
            // Incoming members replace local ones with the same id and come first. Existing 1,2,3
            // plus incoming 2,4 saves 2,4,1,3.
            val kept = existing.filter { it.id !in incomingIds }
            localRepository.saveMembers(incoming + kept)
            // Counts only incoming records, not the total saved.
            Result.success(incoming.size)

        } catch (e: Exception) {
            Log.e(TAG, "同步会员异常（保留本地会员库）", e)
            Result.failure(e)
        }
    }
}
