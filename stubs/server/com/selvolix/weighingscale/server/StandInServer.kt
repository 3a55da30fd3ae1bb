/*
 * Stand-in backend (not part of the app): a small HTTP server on 127.0.0.1 that serves every endpoint the app calls
 * through NetworkClient (and LogAutoUploader, AppUpdater), with real in-memory state seeded from seed.json.
 * The app reaches it only through its own server-URL setting (SyncSettingsActivity -> NetworkClient.baseUrl).
 * Start: see README "Backend stand-in server"; tests: StandInServer().start(0) ... stop().
 */
package com.selvolix.weighingscale.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Answers the app's HTTP calls from JSON records held in a Store, which is filled once from the
 * seed file when the server is constructed; uploaded files are kept apart in an in-memory map. The
 * init block registers each endpoint through on() as an HTTP method plus a regex that must match
 * the whole path. For each request, handle() takes the first registered route whose regex and
 * method both match, and hands the regex's capture groups to the handler as r.g. Every handler
 * runs inside synchronized(store), so requests on the cached daemon thread pool never interleave
 * their reads and writes of records, trades, QR sessions or files. A request that matches no route
 * gets a 404 JSON reply, a handler's exception becomes a 500 carrying the exception's message, and
 * an empty body is sent with no content length.
 */
const val DEFAULT_SEED = "stubs/server/seed.json"

class StandInServer(private val seedFile: File = File(DEFAULT_SEED)) {
    private class Route(val method: String, val regex: Regex, val handler: (Req) -> Resp)

    internal val store = Store(JsonParser.parseString(seedFile.readText()).asJsonObject)
    private val ai = Recognizer(store)
    private val files = HashMap<String, ByteArray>()
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    /** Starts listening on 127.0.0.1:[port] (0 = any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val raw = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            routes.firstNotNullOfOrNull { r ->
                r.regex.matchEntire(path)?.takeIf { r.method == ex.requestMethod }
                    ?.let { m -> synchronized(store) { r.handler(Req(ex, raw, m.groupValues.drop(1))) } }
            } ?: json(obj("code" to 404, "message" to "接口不存在: ${ex.requestMethod} $path"), 404)
        } catch (e: Exception) {
            json(obj("code" to 500, "message" to (e.message ?: e.toString())), 500)
        }
        ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
        ex.responseBody.use { it.write(resp.bytes) }
    }

    private fun on(method: String, pattern: String, handler: (Req) -> Resp) {
        routes += Route(method, Regex(pattern), handler)
    }

    private fun now() = System.currentTimeMillis()
    private fun dateTime(pattern: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(pattern).format(Date())
    private fun list(l: List<JsonObject>, total: Int = l.size) = ok(obj("list" to l, "total" to total))

    init {
        on("GET", "/health") { top("status" to "ok") }

        // ---- login: the cashier's code and password, a token per login ----
        on("POST", "/api/auth/login") { r ->
            val c = store.find("cashiers", r.s("code"), "code")
            if (c == null || c.str("password") != r.s("password")) fail(401, "工号或密码错误")
            else {
                val token = UUID.randomUUID().toString().replace("-", "")
                store.add("sessions", obj("token" to token, "cashier_code" to c.str("code")))
                ok(obj("token" to token, "user" to obj("id" to c.str("id"), "code" to c.str("code"), "name" to c.str("name"),
                    "branchId" to c.str("branchId"), "branchName" to store.find("branches", c.str("branchId"))?.str("name"))))
            }
        }

        // ---- per-branch switches the app reads after login, from the branch's seed record ----
        fun branch(r: Req) = store.find("branches", r.ex.requestHeaders.getFirst("X-Branch-Id")) ?: store.all("branches").first()
        on("GET", "/api/feature-flags") { r -> ok(branch(r).get("features")) }
        on("GET", "/api/payment/cashier/channels") { r -> ok(branch(r).get("channels")) }
        on("POST", "/api/payment/sqb/checkin") { r -> ok(store.add("sqb_checkins", r.body)) }
        on("POST", "/api/inventory/demand") { r -> ok(store.add("store_demands", r.body)) }

        // ---- catalogue and sync ----
        on("GET", "/api/products/hot") { r ->
            val sold = store.all("orders").flatMap { o -> o.getAsJsonArray("items")?.map { it.asJsonObject } ?: emptyList() }
                .groupBy { it.str("product_id") }.mapValues { (_, l) -> l.sumOf { it.num("quantity") } }
            val l = store.all("products").sortedByDescending { sold[it.str("id")] ?: 0.0 }
            list(l.take(r.int("limit", l.size)), l.size)
        }
        on("GET", "/api/products") { r ->
            val kw = r.q("keyword") ?: ""
            val l = store.all("products").filter { p -> listOf("name", "barcode", "pluCode").any { p.str(it)?.contains(kw, true) == true } }
            list(l.take(r.int("pageSize", 20)).map(::serverProduct), l.size)
        }
        on("GET", "/api/sync/(products|members|promotions|coupons)(?:/changes)?") { r ->
            list(store.since(r.g[0], r.q("since")?.toLongOrNull() ?: 0))
        }
        // The app reads these two as bare arrays.
        on("GET", "/api/sync/(receipt|label)-templates") { r -> json(store.all(r.g[0] + "_templates")) }

        // ---- orders and the upload queue (which sends its records as JSON strings) ----
        on("POST", "/api/sync/orders") { r ->
            val saved = r.body.getAsJsonArray("orders")?.mapNotNull { asObj(it)?.let(::saveOrder) } ?: emptyList()
            ok(obj("received" to saved.size, "order_nos" to saved.map { it.str("order_no") }))
        }
        on("POST", "/api/orders") { r -> ok(obj("order_no" to saveOrder(asObj(r.body.get("order")) ?: r.body).str("order_no"))) }
        on("POST", "/api/members/update") { r ->
            val m = asObj(r.body.get("member")) ?: return@on fail(400, "会员数据为空")
            asObj(r.body.get("pointsRecord"))?.let { store.add("points_records", it) }
            // A member the app deleted leaves the server's member list.
            if (m.str("status") == "DELETED") return@on ok(store.all("members").removeIf { it.str("id") == m.str("id") })
            ok(store.upsert("members", memberFromApp(m)))
        }
        on("POST", "/api/(points|balance)/record") { r ->
            ok(store.add(r.g[0] + "_records", asObj(r.body.get("record")) ?: return@on fail(400, "记录为空")))
        }
        on("POST", "/api/coupons/issue") { r ->
            val d = asObj(r.body.get("distribution")) ?: return@on fail(400, "发券记录为空")
            store.add("coupon_distributions", d)
            asObj(r.body.get("memberCoupon"))?.let { store.upsert("member_coupons", it) }
            // SyncManager reads a template's used_count as its issued count.
            store.find("coupons", d.str("couponId"))?.let { it.addProperty("used_count", it.num("used_count").toInt() + 1); store.touch(it) }
            ok(d)
        }
        on("POST", "/api/coupons/redeem") { r ->
            val red = asObj(r.body.get("redeem")) ?: return@on fail(400, "核销记录为空")
            val mc = store.find("member_coupons", red.str("memberCouponId")) ?: store.find("member_coupons", red.str("couponCode"), "code")
            mc?.apply { addProperty("status", "USED"); addProperty("usedAt", now()); add("orderId", red.get("orderId")); store.touch(this) }
            ok(store.add("coupon_redemptions", red))
        }
        on("POST", "/api/payment/cashier/offline-report") { r -> ok(store.add("offline_payments", r.body)) }

        // ---- payments (mock mode: a trade stays PENDING until confirm, or until the customer opens its QR URL) ----
        on("POST", "/api/payment/bank/create") { r -> openTrade(r, "cashier_no", r.s("order_no"), "unionpay", false) }
        on("POST", "/api/payment/cashier/prepay") { r -> openTrade(r, "out_trade_no", r.s("orderId"), r.s("method") ?: "", false) }
        on("POST", "/api/payment/cashier/prepay-aggregate") { r -> openTrade(r, "out_trade_no", r.s("orderId"), "sqb", true) }
        on("GET", "/api/payment/(?:bank|cashier)/query") { r ->
            val t = trade(r.q("cashier_no") ?: r.q("out_trade_no")) ?: return@on ok(obj("status" to "NOT_FOUND"))
            ok(obj("status" to t.str("status"), "transaction_id" to t.str("transaction_id"), "amount" to t.num("amount"), "paid_at" to t.str("paid_at")))
        }
        on("POST", "/api/payment/(?:bank|cashier)/confirm") { r ->
            val t = trade(r.s("cashier_no") ?: r.s("out_trade_no")) ?: return@on fail(404, "收款单不存在")
            if (t.str("status") == "CLOSED") fail(400, "收款单已关闭") else ok(pay(t))
        }
        on("GET", "/pay/([^/]+)") { r -> trade(r.g[0])?.takeIf { it.str("status") != "CLOSED" }?.let { pay(it); html("支付成功") } ?: html("收款单不存在或已关闭") }

        // ---- device: heartbeat, QR photo upload from a phone ----
        on("POST", "/api/registers/([^/]+)/heartbeat") { r ->
            val reg = store.upsert("registers", r.body.deepCopy().apply { addProperty("id", r.g[0]); addProperty("last_seen", now()) })
            // A command queued for the register (seed: registers[].pending_command) is handed out once.
            ok(reg.remove("pending_command")?.let { obj("command" to it) } ?: obj("registered" to true))
        }
        on("POST", "/api/qr-upload/session") { r ->
            val t = UUID.randomUUID().toString().replace("-", "")
            store.add("qr_sessions", obj("id" to t, "scene" to r.s("scene"), "status" to "pending", "expires_at" to now() + 300_000))
            ok(obj("ticket" to t, "uploadUrl" to "${r.base}/qr-upload/$t", "qrUrl" to "${r.base}/qr-upload/$t", "sceneLabel" to "商品图片", "expireSeconds" to 300))
        }
        on("GET", "/api/qr-upload/session/([^/]+)") { r ->
            val s = store.find("qr_sessions", r.g[0]) ?: return@on ok(obj("status" to "invalid"))
            val left = ((s.num("expires_at") - now()) / 1000).toInt()
            if (s.str("status") == "pending" && left <= 0) s.addProperty("status", "expired")
            ok(obj("status" to s.str("status"), "imageUrl" to s.str("path")?.let { r.base + it }, "path" to s.str("path"),
                "leftSeconds" to left.coerceAtLeast(0), "filename" to s.str("filename")))
        }
        on("GET", "/qr-upload/([^/]+)") {
            html("<form method=post enctype=multipart/form-data><input type=file name=file accept=image/*><button>上传</button></form>")
        }
        on("POST", "/qr-upload/([^/]+)") { r ->
            val s = store.find("qr_sessions", r.g[0])?.takeIf { it.str("status") == "pending" } ?: return@on html("二维码已失效")
            val part = r.parts().values.firstOrNull { it.filename != null }
            val name = r.g[0] + "_" + (part?.filename?.substringAfterLast('/') ?: "image.jpg")
            files[name] = part?.data ?: r.raw
            s.addProperty("status", "done"); s.addProperty("path", "/uploads/$name"); s.addProperty("filename", name)
            store.touch(s)
            html("上传成功")
        }
        on("GET", "/uploads/([^/]+)") { r ->
            files[r.g[0]]?.let { Resp(200, it, URLConnection.guessContentTypeFromName(r.g[0]) ?: "application/octet-stream") } ?: fail(404, "文件不存在")
        }

        // ---- AI: recognition from learned samples ----
        on("POST", "/api/ai-recognize") { r ->
            val f = ai.feature(r.s("imageBase64")) ?: return@on fail(400, "图片无法解析")
            val found = ai.recognize(f, r.body.get("topN")?.asInt ?: 5)
            ok(obj("source" to "fewshot", "engine_used" to "nearest-sample", "count" to found.size,
                "top_label" to found.firstOrNull()?.first, "candidates" to found.map { it.second }))
        }
        on("POST", "/api/ai-learning/sample") { r ->
            val s = ai.learn(r.s("product_id"), r.s("product_name"), r.s("image_base64"), r.s("upload_source") ?: "app", false)
            s?.let { ok(obj("sample_id" to it.str("id"))) } ?: fail(400, "图片无法解析")
        }
        on("POST", "/api/ai-learning/quick-learn") { r ->
            val label = r.s("ai_label") ?: return@on fail(400, "缺少识别词")
            store.upsert("ai_aliases", obj("id" to label, "ai_label" to label, "product_id" to r.s("product_id"), "product_name" to r.s("product_name")))
            r.s("image_base64")?.let { ai.learn(r.s("product_id"), r.s("product_name"), it, "quick_learn", true) }
            ok(obj("ai_label" to label))
        }
        on("POST", "/api/ai-cloud/hard-case") { r ->
            val case = r.body.deepCopy().apply { remove("image_base64") }
            ai.learn(r.s("correct_product_id"), r.s("correct_product_name"), r.s("image_base64"), "hard_case", true)
            ok(store.add("ai_hard_cases", case))
        }
        on("GET", "/api/ai-learning/products") { ok(ai.learned()) }
        on("GET", "/api/ai-model/samples/stats") { json(ai.learned().apply { addProperty("code", 200) }) }
        on("GET", "/api/ai-cloud/plu-mapping") {
            val maps = store.all("ai_aliases").map { a ->
                val p = store.find("products", a.str("product_id"))
                obj("ai_label" to a.str("ai_label"), "product_id" to a.str("product_id"), "plu_code" to p?.str("pluCode"), "barcode" to p?.str("barcode"),
                    "product_name" to (a.str("product_name") ?: p?.str("name")), "price" to p?.num("price"), "member_price" to p?.num("memberPrice"), "priority" to 0)
            }
            ok(obj("mappings" to maps, "total" to maps.size))
        }
        on("GET", "/api/ai-cloud/model/latest") { r -> val m = ai.model(r.base); ok(obj("has_model" to (m != null), "model" to m)) }
        on("GET", "/api/ai-model/latest/visual_recognition") { r ->
            ai.model(r.base)?.let { m -> json(m.apply { addProperty("code", 200) }) } ?: fail(404, "暂无可用模型")
        }
        on("GET", "/api/ai-model/file") { Resp(200, ai.modelFile().toByteArray()) }

        // ---- operations: offline queue, snapshot, alerts, voice products, processing ----
        on("POST", "/api/offline-sync/queue") { r -> ok(obj("id" to store.add("offline_queue", r.body).str("id"))) }
        on("GET", "/api/offline-sync/snapshot/([^/]+)") { r ->
            ok(obj("branch" to store.find("branches", r.g[0]), "categories" to store.all("categories"), "products" to store.all("products"),
                "members" to store.all("members"), "promotions" to store.all("promotions"), "coupons" to store.all("coupons"), "snapshot_time" to now()))
        }
        on("GET", "/api/alerts") { r ->
            val l = store.all("alerts").filter { a ->
                (r.q("branch_id") == null || a.str("branch_id") == r.q("branch_id")) && (r.q("is_resolved") == null || a.bool("is_resolved") == (r.q("is_resolved") == "1"))
            }
            top("list" to l.take(r.int("pageSize", 20)), "total" to l.size)
        }
        on("PUT", "/api/alerts/([^/]+)/resolve") { r ->
            val a = store.find("alerts", r.g[0]) ?: return@on fail(404, "告警不存在")
            a.addProperty("is_resolved", true); a.addProperty("resolution_note", r.s("resolution_note")); a.addProperty("resolved_at", dateTime())
            ok(store.touch(a))
        }
        on("POST", "/api/voice-product/create") { r -> parseVoice(r.s("voice_text") ?: "") }
        on("POST", "/api/voice-product/confirm") { r ->
            val unit = r.s("confirmed_unit") ?: "斤"
            val cat = r.s("confirmed_category") ?: ""
            val catId = (store.find("categories", cat, "name") ?: store.add("categories", obj("name" to cat))).str("id")
            val p = store.find("products", r.s("confirmed_name"), "name") ?: store.add("products", obj("name" to r.s("confirmed_name"),
                "barcode" to "2" + store.nextId().toString().padStart(6, '0'), "stock" to 0, "isStandard" to false))
            p.addProperty("price", r.body.get("confirmed_price")?.asDouble ?: 0.0); p.addProperty("unit", unit)
            p.addProperty("isWeighted", unit in WEIGHT_UNITS); p.addProperty("category", cat); p.addProperty("categoryId", catId)
            store.add("voice_products", r.body.deepCopy().apply { addProperty("product_id", p.str("id")) })
            ok(store.touch(p))
        }
        // The app reads this reply as a flat map of strings.
        on("POST", "/api/processing") { r ->
            val id = store.nextId()
            store.add("processing_orders", r.body.apply { addProperty("id", id.toString()); addProperty("order_no", "PO$id"); addProperty("status", "pending") })
            top("id" to id.toString(), "order_no" to "PO$id", "status" to "pending")
        }
        on("PUT", "/api/processing/([^/]+)/execute") { r ->
            val o = store.find("processing_orders", r.g[0]) ?: return@on fail(404, "加工单不存在")
            o.addProperty("status", "completed"); o.addProperty("executed_at", dateTime())
            listOf("actual_output_quantity", "actual_waste_rate").forEach { o.add(it, r.body.get(it)) }
            ok(store.touch(o))
        }

        // ---- delivery ----
        on("GET", "/api/delivery/stats") {
            val l = store.all("delivery_orders")
            fun count(vararg st: String) = l.count { it.str("deliveryStatus") in st }
            top("pending" to count("pending"), "delivering" to count("assigned", "accepted", "picked", "preparing", "delivering"),
                "completed" to count("completed", "delivered"), "abnormal" to count("returned", "abnormal"),
                "todayRevenue" to l.filter { it.str("createdAt")?.startsWith(dateTime("yyyy-MM-dd")) == true && it.str("deliveryStatus") != "cancelled" }
                    .sumOf { it.num("totalAmount") })
        }
        on("GET", "/api/delivery/orders") { r ->
            val l = store.all("delivery_orders").filter { o ->
                (r.q("status") == null || o.str("deliveryStatus") == r.q("status")) && (r.q("source") == null || o.str("source") == r.q("source")) &&
                    (r.q("keyword") == null || listOf("deliveryNo", "orderNo", "receiverName", "receiverPhone").any { o.str(it)?.contains(r.q("keyword")!!) == true })
            }.sortedByDescending { it.str("createdAt") }
            val size = r.int("pageSize", 20)
            list(l.drop((r.int("page", 1) - 1) * size).take(size), l.size)
        }
        on("PUT", "/api/delivery/orders/([^/]+)/status") { r ->
            val o = store.find("delivery_orders", r.g[0]) ?: return@on fail(404, "订单不存在")
            o.addProperty("deliveryStatus", r.s("status"))
            ok(store.touch(o))
        }
        on("POST", "/api/delivery/orders") { r ->
            val id = store.nextId()
            val items = r.body.getAsJsonArray("items")?.map { it.asJsonObject } ?: emptyList()
            ok(store.add("delivery_orders", r.body.apply {
                addProperty("id", "D$id"); addProperty("deliveryNo", "DL$id"); addProperty("orderNo", "WM$id"); addProperty("deliveryStatus", "pending")
                addProperty("branchName", (store.find("branches", r.ex.requestHeaders.getFirst("X-Branch-Id")) ?: store.all("branches").firstOrNull())?.str("name"))
                addProperty("createdAt", dateTime("yyyy-MM-dd'T'HH:mm:ss"))
                addProperty("itemsSummary", items.joinToString("，") {
                    "${it.str("name") ?: it.str("productName") ?: it.str("product_name")} x${it.str("quantity") ?: it.str("qty") ?: 1}"
                })
            }))
        }

        // ---- exchange centre: one-yuan exchange events (main product -> exchange item), Douyin vouchers ----
        on("GET", "/api/exchange/check") { r ->
            val p = store.find("products", r.q("barcode"), "barcode")
            val e = store.all("exchange_events").firstOrNull { p != null && p.str("id") in listOf(it.str("main_product_id"), it.str("exchange_product_id")) }
                ?: return@on fail(404, "该商品不参与1元换购")
            val main = store.find("products", e.str("main_product_id"))!!
            val ex = store.find("products", e.str("exchange_product_id"))
            ok(e.deepCopy().apply {
                for ((k, v) in listOf("name" to e.str("event_name"), "product_name" to main.str("name"), "barcode" to main.str("barcode"),
                    "supported" to true, "matched_by" to if (p == ex) "exchange" else "main", "scanned_product_id" to p!!.str("id"),
                    "scanned_product_name" to p.str("name"), "scanned_barcode" to p.str("barcode"), "main_product_name" to main.str("name"),
                    "main_product_barcode" to main.str("barcode"), "main_product_price" to main.num("price"), "main_product_stock" to main.num("stock"),
                    "exchange_product_name" to ex?.str("name"), "exchange_product_barcode" to ex?.str("barcode"),
                    "exchange_product_price" to ex?.num("price"), "original_price" to (ex ?: main).num("price"))) add(k, gson.toJsonTree(v))
            })
        }
        on("POST", "/api/exchange/redeem") { r ->
            val e = store.find("exchange_events", r.s("event_id")) ?: return@on fail(404, "换购活动不存在")
            val qty = r.body.get("quantity")?.asInt ?: 1
            if (e.num("stock") < qty) return@on fail(400, "换购库存不足")
            e.addProperty("stock", e.num("stock").toInt() - qty); store.touch(e)
            val price = e.num("exchange_price")
            ok(store.add("exchange_records", obj("exchange_no" to "EX${store.nextId()}", "event_name" to e.str("event_name"),
                "product_name" to store.find("products", e.str("exchange_product_id") ?: e.str("main_product_id"))?.str("name"),
                "quantity" to qty, "unit_price" to price, "total_amount" to price * qty, "new_stock" to e.num("stock").toInt(),
                "exchange_date" to dateTime("yyyy-MM-dd"), "branch_id" to r.s("branch_id"))))
        }
        on("POST", "/api/douyin/verify") { r ->
            val v = store.find("douyin_vouchers", r.s("code"), "code") ?: return@on fail(404, "券码不存在")
            if (v.bool("used")) return@on fail(400, "该券已核销")
            v.addProperty("used", true); v.addProperty("order_id", "DY${store.nextId()}"); store.touch(v)
            ok(obj("status" to "SUCCESS", "order_id" to v.str("order_id"), "title" to v.str("title"), "amount" to v.str("amount"),
                "poi_name" to v.str("poi_name"), "message" to "${v.str("title")} ¥${v.str("amount")}"))
        }

        // ---- store codes (店内码): a batch of codes per barcode + production date, deducted first-in first-out on sale ----
        on("POST", "/api/store-codes/generate") { r ->
            val p = store.find("products", r.s("barcode"), "barcode") ?: return@on fail(404, "未找到条码对应商品")
            val qty = r.body.get("quantity")?.asInt ?: 0
            val no = "B${store.nextId()}"
            val days = p.num("shelfLifeDays").toLong()
            val made = SimpleDateFormat("yyyy-MM-dd").parse(r.s("production_date"))
            ok(store.add("store_code_batches", obj("id" to no, "batch_no" to no, "barcode" to p.str("barcode"), "product_name" to p.str("name"),
                "production_date" to r.s("production_date"), "quantity" to qty, "remaining" to qty, "branch_id" to r.s("branch_id"),
                "expiry_date" to if (days > 0) SimpleDateFormat("yyyy-MM-dd").format(Date(made.time + days * 86_400_000)) else "",
                "codes" to (1..qty).map { "$no%03d".format(it) })))
        }
        on("POST", "/api/store-codes/deduct") { r ->
            var deducted = 0
            r.body.getAsJsonArray("items")?.forEach { i ->
                var left = i.asJsonObject.num("quantity").toInt()
                store.all("store_code_batches").filter { it.str("barcode") == i.asJsonObject.str("barcode") && it.num("remaining") > 0 }.forEach { b ->
                    val n = minOf(left, b.num("remaining").toInt())
                    b.addProperty("remaining", b.num("remaining").toInt() - n); store.touch(b); left -= n; deducted += n
                }
            }
            ok(obj("deducted" to deducted))
        }

        // ---- logs and app updates ----
        on("POST", "/api/logs/upload_log") { r ->
            val p = r.parts()
            val file = p["file"] ?: return@on fail(400, "缺少日志文件")
            store.add("logs", obj("device_id" to p["device_id"]?.text, "store_name" to p["store_name"]?.text, "meta" to p["meta"]?.text,
                "filename" to file.filename, "size" to file.data.size, "content" to file.text))
            json(obj("code" to 0, "message" to "日志上传成功"))
        }
        // The seed names the package by its path; the URL handed out is on the address this server was reached at.
        on("GET", "/api/app-version/latest") { r ->
            store.settings.get("app_version")?.asJsonObject?.deepCopy()?.apply { addProperty("downloadUrl", r.base + str("downloadUrl")) }
                ?.let { ok(it) } ?: fail(404, "暂无版本信息")
        }
        // APKs put in downloads/ beside the seed file.
        on("GET", "/downloads/([^/]+)") { r ->
            File(seedFile.absoluteFile.parentFile, "downloads/" + r.g[0]).takeIf { it.isFile }
                ?.let { Resp(200, it.readBytes(), "application/vnd.android.package-archive") } ?: fail(404, "文件不存在")
        }
    }

    private fun saveOrder(o: JsonObject): JsonObject {
        o.addProperty("order_no", o.str("order_no") ?: o.str("orderNo") ?: o.str("id") ?: "O${store.nextId()}")
        // A new order's items lower the stock of the products sold (an order sent again changes nothing).
        if (store.find("orders", o.str("order_no"), "order_no") == null) o.getAsJsonArray("items")?.forEach { e ->
            val i = e.asJsonObject
            store.find("products", i.str("product_id") ?: i.str("productId"))?.let { p ->
                p.addProperty("stock", p.num("stock").toInt() - i.num("quantity").toInt()); store.touch(p)
            }
        }
        return store.upsert("orders", o, "order_no")
    }

    /** A product as the app's ServerProductData reads it: snake_case names, categoryName, isWeighted/isStandard as 1/0. */
    private fun serverProduct(p: JsonObject) = JsonObject().apply {
        for ((k, v) in p.entrySet()) when (k) {
            "isWeighted", "isStandard" -> addProperty(k, if (p.bool(k)) 1 else 0)
            "category" -> add("categoryName", v)
            else -> add(k.replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]}_${it.groupValues[2].lowercase()}" }, v)
        }
    }

    /** The app sends its Member model; keep the wire names SyncManager reads (card_number, level_name, status "1"). */
    private fun memberFromApp(m: JsonObject) = JsonObject().apply {
        for ((k, v) in m.entrySet()) when (k) {
            "level" -> add("level_name", v)
            "status" -> addProperty("status", if (v.asString == "ACTIVE") "1" else "0")
            else -> add(k.replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]}_${it.groupValues[2].lowercase()}" }, v)
        }
    }

    private fun trade(no: String?) = store.find("trades", no)?.also {
        if (it.str("status") == "PENDING" && now() > it.num("expires_at")) { it.addProperty("status", "CLOSED"); store.touch(it) }
    }

    private fun pay(t: JsonObject): JsonObject {
        if (t.str("status") == "PENDING") {
            t.addProperty("status", "PAID"); t.addProperty("transaction_id", "MOCK" + store.nextId()); t.addProperty("paid_at", dateTime())
            store.touch(t)
        }
        return obj("status" to t.str("status"), "transaction_id" to t.str("transaction_id"))
    }

    private fun openTrade(r: Req, noKey: String, orderId: String?, channel: String, aggregate: Boolean): Resp {
        val no = (if (noKey == "cashier_no") "CN" else "T") + store.nextId()
        store.add("trades", obj("id" to no, "order_id" to orderId, "amount" to r.body.get("amount")?.asDouble, "channel" to channel,
            "status" to "PENDING", "expires_at" to now() + 300_000))
        val qr = "${r.base}/pay/$no"
        val data = obj(noKey to no, "qr_content" to qr, "pay_url" to qr, "mock" to true, "channel" to channel, "expires_in" to 300)
        if (aggregate) data.add("codes", gson.toJsonTree(listOf("wechat" to "微信支付", "alipay" to "支付宝").map { (w, n) ->
            obj("payway" to w, "paywayName" to n, "qrCode" to "$qr?payway=$w") }))
        return ok(data)
    }

    /** "红心火龙果 每斤12.5元" -> name, price, unit, and the category of a known product of that name. */
    private fun parseVoice(text: String): Resp {
        val price = Regex("(\\d+(?:\\.\\d+)?)").find(text)?.value?.toDoubleOrNull()
        val unit = UNITS.firstOrNull { it in text }
        val name = text.replace(Regex("[每一]?(${UNITS.joinToString("|")})|\\d+(?:\\.\\d+)?|元|块钱|块|价格|单价|新建|添加|商品|[，,。.：:\\s]"), "")
        val known = store.all("products").firstOrNull { p -> p.str("name")?.let { it.contains(name) || name.contains(it) } == true && name.isNotEmpty() }
        val confidence = 40 + (if (price != null) 30 else 0) + (if (unit != null) 15 else 0) + (if (known != null) 15 else 0)
        store.add("voice_parses", obj("voice_text" to text, "name" to name, "price" to price, "unit" to unit))
        return top("parsed" to obj("name" to name, "price" to (price ?: 0.0), "unit" to (unit ?: "斤"),
            "category" to (known?.str("category") ?: if (unit == null || unit in WEIGHT_UNITS) "散称" else "其他")),
            "confidence" to "$confidence%", "needs_review" to (confidence < 85),
            "suggestion" to if (price == null) "未识别到价格，请补充" else if (known != null) "已有同名商品「${known.str("name")}」，确认后将更新" else "")
    }

    companion object {
        val WEIGHT_UNITS = listOf("公斤", "千克", "kg", "斤", "克", "两")
        val UNITS = WEIGHT_UNITS + listOf("个", "件", "瓶", "袋", "盒", "包", "把", "根", "只")
    }
}

/** `main [port=8080] [seed file]`: serves until stopped (Ctrl-C). */
fun main(args: Array<String>) {
    val port = StandInServer(File(args.getOrElse(1) { DEFAULT_SEED })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Backend stand-in server on http://127.0.0.1:$port (set this as the server URL in the app's sync settings)")
    Thread.currentThread().join()
}
