/*
 * Wraps one OkHttp client, shared process-wide, that sends JSON requests to a configurable server
 * and turns each reply into an ApiResponse<String>. The server address, token, branch and device
 * ids live in one SharedPreferences file and are read again on each request, so a setter takes
 * effect on the next call. Each verb method switches to Dispatchers.IO, builds a Request with the
 * X-Device-Id header and adds optional auth and branch headers. It then passes the request to
 * executeRequest and parseResponse, which map transport errors, HTTP status and the body's code
 * field to success or error. Heartbeat and QR-upload helpers build on post and get and reduce
 * every failure to null.
 */
package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context.
 */
class NetworkClient private constructor(private val context: Context) {
    /**
     * The preferences file is opened on first use of any stored property, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * This date pattern applies to Date fields both in serialized request bodies and in parsed
     * responses.
     */
    private val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create()

    // 配置getter和setter
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, "http://203.0.113.10") ?: "http://203.0.113.10"
        set(url) = prefs.edit().putString(KEY_BASE_URL, url).apply()

    /**
     * An empty value means addAuthHeaders sends no X-Branch-Id header.
     */
    var branchId: String
        get() = prefs.getString(KEY_BRANCH_ID, "") ?: ""
        set(id) = prefs.edit().putString(KEY_BRANCH_ID, id).apply()

    /**
     * An empty token means no Authorization header is sent.
     */
    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(token) = prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()

    /**
     * 读取设备ID（首次访问时自动生成随机UUID并持久化到 SharedPreferences）。
     */
    var deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?.takeIf { it.isNotEmpty() }
            ?: run {
                // A UUID string has 36 characters including 4 dashes, so removing them leaves 32
                // hex characters and take(32) keeps all of them.
                val generated = UUID.randomUUID().toString().replace("-", "").take(32)
                // The value is stored before it is returned, so later reads get the same id; a
                // stored empty string is treated as missing and replaced.
                prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
                generated
            }
        set(id) = prefs.edit().putString(KEY_DEVICE_ID, id).apply()

    var lastSyncTime: Long
        get() = prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
        set(time) = prefs.edit().putLong(KEY_LAST_SYNC_TIME, time).apply()

    /**
     * Reading the property is enough to create and persist an id if none exists.
     */
    fun ensureDeviceId(): String = deviceId

    /**
     * 获取当前APP版本号
     */
    fun getAppVersion(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * 设备心跳协议：
     * POST /api/registers/{code}/heartbeat
     * body: { device_no, app_version, branch_id }
     * 返回 data.command
     */
    suspend fun reportDeviceHeartbeat(registerCode: String): String? {
        return try {
            // A blank code falls back to "01", so "" posts to /api/registers/01/heartbeat.
            val codeValue = registerCode.ifBlank { "01" }
            val bodyMap = mapOf(
                "device_no" to deviceId,
                "app_version" to getAppVersion(),
                "branch_id" to branchId
            )
            val resp = post("/api/registers/$codeValue/heartbeat", bodyMap)
            if (!resp.success) return null
            val json = resp.data ?: return null
            if (json.isBlank()) return null
            // If the reply is not a JSON object, or data or command is not an object, the cast
            // throws and the outer catch returns null.
            val root = JsonParser.parseString(json).asJsonObject
            val data = root.getAsJsonObject("data") ?: return null
            if (!data.has("command")) return null
            // The command object is returned as its JSON text for the caller to parse.
            val cmd = data.getAsJsonObject("command") ?: return null
            // 转回字符串
            cmd.toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 发送 GET 请求
     */
    suspend fun get(endpoint: String, params: Map<String, Any?>? = null): ApiResponse<String> {
        return withContext(Dispatchers.IO) {
            try {
                // Unlike buildUrl, the endpoint is appended to baseUrl unchanged, so it must bring
                // its own leading slash; each parameter value is URL-encoded from its toString().
                var url = StringBuilder(baseUrl).append(endpoint)
                if (!params.isNullOrEmpty()) {
                    url.append("?")
                    for ((key, value) in params) {
                        url.append("$key=${java.net.URLEncoder.encode(value.toString(), "UTF-8")}&")
                    }
                }
                val finalUrl = url.toString()

                val requestBuilder = Request.Builder()
                    .url(finalUrl)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .get()

                // Auth headers are added last, after the fixed JSON and device headers.
                addAuthHeaders(requestBuilder)

                executeRequest(requestBuilder.build())
            } catch (e: Exception) {
                // Exceptions thrown while building the request, such as a malformed URL, become an
                // error response instead of propagating.
                ApiResponse.error(e.message ?: "")
            }
        }
    }

    /**
     * 发送 POST 请求
     */
    suspend fun post(endpoint: String, body: Any? = null): ApiResponse<String> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBuilder = Request.Builder()
                    .url(buildUrl(endpoint))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .post(
                        if (body != null) {
                            // OkHttp's post needs a body, so a null body is sent as an empty
                            // string with the JSON media type.
                            val jsonBody = gson.toJson(body)
                                .toRequestBody("application/json".toMediaType())
                            jsonBody
                        } else {
                            "".toRequestBody("application/json".toMediaType())
                        }
                    )

                addAuthHeaders(requestBuilder)

                executeRequest(requestBuilder.build())
            } catch (e: Exception) {
                ApiResponse.error(e.message ?: "")
            }
        }
    }

    /**
     * 发送 PUT 请求
     */
    suspend fun put(endpoint: String, body: Any? = null): ApiResponse<String> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBuilder = Request.Builder()
                    .url(buildUrl(endpoint))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .put(
                        if (body != null) {
                            // Same body rule as post: objects go through Gson, and null becomes an
                            // empty JSON-typed body.
                            val jsonBody = gson.toJson(body)
                                .toRequestBody("application/json".toMediaType())
                            jsonBody
                        } else {
                            "".toRequestBody("application/json".toMediaType())
                        }
                    )

                addAuthHeaders(requestBuilder)

                executeRequest(requestBuilder.build())
            } catch (e: Exception) {
                ApiResponse.error(e.message ?: "")
            }
        }
    }

    /**
     * 发送 DELETE 请求
     */
    suspend fun delete(endpoint: String): ApiResponse<String> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBuilder = Request.Builder()
                    .url(buildUrl(endpoint))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .delete()

                addAuthHeaders(requestBuilder)

                executeRequest(requestBuilder.build())
            } catch (e: Exception) {
                ApiResponse.error(e.message ?: "")
            }
        }
    }

    /**
     * 构建完整 URL
     */
    private fun buildUrl(endpoint: String): String {
        val base = baseUrl.trimEnd('/')
        val path = endpoint.trimStart('/')
        return "$base/$path"
    }

    /**
     * 添加认证请求头
     */
    private fun addAuthHeaders(builder: Request.Builder) {
        // The token and branch are read from preferences on each request, so changes apply right
        // away.
        val token = authToken
        if (token.isNotEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }

        val branch = branchId
        if (branch.isNotEmpty()) {
            builder.addHeader("X-Branch-Id", branch)
        }
    }

    /**
     * 执行请求并解析响应
     */
    private fun executeRequest(request: Request): ApiResponse<String> {
        return try {
            // execute() blocks; the verb methods call this inside Dispatchers.IO. Only IOException
            // is caught here, because parseResponse catches its own failures.
            val response = client.newCall(request).execute()
            parseResponse(response)
        } catch (e: IOException) {
            ApiResponse.error("" + e.message)
        }
    }

    /**
     * 解析响应
     */
    private fun parseResponse(response: Response): ApiResponse<String> {
        return try {
            // string() reads the whole body and closes it, so the body can be read only this once.
            val body = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // 尝试解析标准格式
                try {
                    // On a 2xx status the JSON code field decides: 200 or 0 gives success with the
                    // raw body, and any other code gives an error carrying the body's message.
                    val respBody = gson.fromJson(body, ResponseBody::class.java)
                    if (respBody.code == 200 || respBody.code == 0) {
                        ApiResponse.success(body)
                    } else {
                        ApiResponse.error(respBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // 不是标准格式，直接返回
                    ApiResponse.success(body)
                }
            } else {
                // 处理错误
                when (response.code) {
                    // For 401 the error text is the body's message when it parses, otherwise
                    // empty.
                    401 -> {
                        ApiResponse.error(try { gson.fromJson(body, ResponseBody::class.java).message } catch (_: Exception) { null } ?: "")
                    }
                    else -> {
                        // For other failures the body's message wins; otherwise 403, 404 and 500
                        // or above give an empty text, and any other status gives its number, e.g.
                        // 418 gives "418".
                        val errorMsg = try {
                            gson.fromJson(body, ResponseBody::class.java)?.message
                        } catch (_: Exception) { null } ?: when (response.code) {
                            403 -> ""
                            404 -> ""
                            in 500..Int.MAX_VALUE -> ""
                            else -> "${response.code}"
                        }
                        ApiResponse.error(errorMsg)
                    }
                }
            }
        } catch (e: Exception) {
            // Any unexpected failure while reading or parsing becomes an error with the exception
            // message appended.
            ApiResponse.error("" + e.message)
        }
    }

    /**
     * 检查网络可用性
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            // runBlocking holds the calling thread until /health answers, even though the call
            // itself runs on IO; this request sends no device or auth headers.
            runBlocking(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(buildUrl("/health"))
                    .get()
                    .build()
                // use closes the response, and only a 2xx status counts as available.
                client.newCall(request).execute().use { it.isSuccessful }
            }
        } catch (e: Exception) {
            false
        }
    }

    // =============== QR Upload ===============
    /**
     * 创建二维码上传会话
     */
    suspend fun createQrUploadSession(scene: String = "pos_product"): QrSessionData? {
        return try {
            // Posts {"scene": scene} and returns the data field of the wrapper, or null when the
            // request fails or the body does not parse.
            val resp = post("/api/qr-upload/session", mapOf("scene" to scene))
            if (resp.success) {
                val body = resp.data ?: return null
                val wrapper = gson.fromJson(body, QrSessionResp::class.java)
                wrapper?.data
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * 查询上传会话状态
     */
    suspend fun pollQrUpload(ticket: String): QrPollData? {
        // A blank ticket returns null without making a request.
        if (ticket.isBlank()) return null
        return try {
            val resp = get("/api/qr-upload/session/$ticket")
            if (resp.success) {
                val body = resp.data ?: return null
                val wrapper = gson.fromJson(body, QrPollResp::class.java)
                wrapper?.data
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * 将相对路径的图片地址转换为完整可访问URL
     */
    fun absoluteUrl(url: String): String {
        if (url.isBlank()) return ""
        // Absolute http or https URLs are kept as they are; relative paths go through buildUrl,
        // e.g. "img/a.jpg" becomes baseUrl + "/img/a.jpg".
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return buildUrl(url)
    }

    /**
     * 返回用于图片加载的缩放URL（附加 imageMogr2 缩略图参数）。
     */
    fun thumbUrl(url: String, width: Int = 300): String {
        if (url.isBlank()) return ""
        var u = url
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            // IMAGE_BASE is a non-blank constant, so relative image paths resolve against it;
            // baseUrl is used only when it is blank.
            val host = (if (IMAGE_BASE.isNotBlank()) IMAGE_BASE else baseUrl).trimEnd('/')
            val path = if (u.startsWith("/")) u else "/" + u
            u = host + path
        }
        // A width of zero or less returns the full-size URL with no thumbnail suffix.
        if (width <= 0) return u
        // An existing query string means the suffix joins with "&", e.g. "a.jpg?v=1" at width 300
        // becomes "a.jpg?v=1&imageMogr2/thumbnail/300".
        val sep = if (u.contains("?")) "&" else "?"
        return u + sep + "imageMogr2/thumbnail/" + width + ""
    }

    companion object {
        /**
         * These key names match values already stored on devices; renaming one loses its stored
         * value.
         */
        private const val PREFS_NAME = "api_config"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_BRANCH_ID = "branch_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"
        const val IMAGE_BASE = "https://img-cdn.example"

        @Volatile
        private var instance: NetworkClient? = null

        fun getInstance(context: Context): NetworkClient {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                instance ?: NetworkClient(context.applicationContext).also { instance = it }
            }
        }
    }
}
