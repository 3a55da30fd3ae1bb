package com.selvolix.weighingscale.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StandInServerTest {
    private val server = StandInServer()
    private val base = "http://127.0.0.1:${server.start(0)}"
    private val client = OkHttpClient()

    @After fun stop() = server.stop()

    private fun call(path: String, body: String? = null): JsonObject {
        val req = Request.Builder().url(base + path)
        if (body != null) req.post(body.toRequestBody("application/json".toMediaType()))
        return client.newCall(req.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    @Test fun loginChecksThePassword() {
        val ok = call("/api/auth/login", """{"code":"1001","password":"123456"}""")
        assertEquals(200, ok["code"].asInt)
        assertTrue(ok["data"].asJsonObject["token"].asString.isNotEmpty())
        assertEquals("1", ok["data"].asJsonObject["user"].asJsonObject["branchId"].asString)

        val wrong = call("/api/auth/login", """{"code":"1001","password":"000000"}""")
        assertEquals(401, wrong["code"].asInt)
        assertEquals("工号或密码错误", wrong["message"].asString)
    }

    @Test fun prepaidTradeStaysPendingUntilConfirmed() {
        val prepay = call("/api/payment/cashier/prepay", """{"orderId":"o1","amount":12.5,"method":"wechat"}""")["data"].asJsonObject
        assertTrue(prepay["mock"].asBoolean)
        val no = prepay["out_trade_no"].asString
        fun status() = call("/api/payment/cashier/query?out_trade_no=$no&")["data"].asJsonObject["status"].asString

        assertEquals("PENDING", status())
        assertEquals(200, call("/api/payment/cashier/confirm", """{"out_trade_no":"$no"}""")["code"].asInt)
        assertEquals("PAID", status())
        assertEquals("NOT_FOUND", call("/api/payment/cashier/query?out_trade_no=nope&")["data"].asJsonObject["status"].asString)
    }
}
