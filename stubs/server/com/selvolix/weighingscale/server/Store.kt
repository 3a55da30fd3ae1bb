/*
 * Stand-in backend (not part of the app): the in-memory state of StandInServer and the JSON/HTTP helpers it uses.
 * Every record is a JsonObject kept in a collection by name and stamped with updated_at (ms) when written,
 * which is what the sync endpoints' `since` filters on.
 */
package com.selvolix.weighingscale.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.AtomicLong

val gson = GsonBuilder().disableHtmlEscaping().create()

fun obj(vararg p: Pair<String, Any?>): JsonObject = gson.toJsonTree(linkedMapOf(*p)).asJsonObject

fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.num(k: String): Double = str(k)?.toDoubleOrNull() ?: 0.0
fun JsonObject.bool(k: String): Boolean = str(k).let { it == "true" || it == "1" }

/** A JSON object, or an object sent as a JSON string (the app's upload queue sends strings). */
fun asObj(e: JsonElement?): JsonObject? = when {
    e == null || e.isJsonNull -> null
    e.isJsonObject -> e.asJsonObject
    else -> runCatching { JsonParser.parseString(e.asString).asJsonObject }.getOrNull()
}

class Store(seed: JsonObject) {
    private val cols = HashMap<String, MutableList<JsonObject>>()
    /** Seed entries that are not lists (app_version). */
    val settings = JsonObject()
    private val seq = AtomicLong(1000)
    private var clock = 0L

    init {
        for ((k, v) in seed.entrySet()) if (v.isJsonArray) v.asJsonArray.forEach { add(k, it.asJsonObject) } else settings.add(k, v)
    }

    fun nextId() = seq.incrementAndGet()
    fun all(name: String) = cols.getOrPut(name) { mutableListOf() }
    fun find(name: String, value: String?, key: String = "id") = value?.let { v -> all(name).firstOrNull { it.str(key) == v } }
    fun since(name: String, since: Long) = all(name).filter { it.get("updated_at").asLong > since }

    /** Marks a record changed now (strictly later than any earlier change). */
    fun touch(rec: JsonObject): JsonObject {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        rec.addProperty("updated_at", clock)
        return rec
    }

    fun add(name: String, rec: JsonObject): JsonObject {
        if (rec.str("id") == null) rec.addProperty("id", nextId().toString())
        all(name).add(rec)
        return touch(rec)
    }

    /** Merges rec's fields into the record whose [key] matches, or adds it. */
    fun upsert(name: String, rec: JsonObject, key: String = "id"): JsonObject {
        val old = find(name, rec.str(key), key) ?: return add(name, rec)
        rec.entrySet().forEach { (k, v) -> old.add(k, v) }
        return touch(old)
    }
}

class Part(val name: String, val filename: String?, val data: ByteArray) {
    val text get() = String(data, UTF_8)
}

class Req(val ex: HttpExchange, val raw: ByteArray, val g: List<String>) {
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&', '?').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('='), UTF_8) }
    val body: JsonObject by lazy { runCatching { JsonParser.parseString(String(raw, UTF_8)).asJsonObject }.getOrNull() ?: JsonObject() }
    /** Where the caller reached this server, for URLs handed back to it. */
    val base get() = "http://" + (ex.requestHeaders.getFirst("Host") ?: ex.localAddress.let { "${it.hostString}:${it.port}" })

    fun s(k: String) = body.str(k)
    fun q(k: String) = query[k]?.takeIf { it.isNotEmpty() }
    fun int(k: String, def: Int) = q(k)?.toIntOrNull() ?: def

    /** multipart/form-data parts by name. */
    fun parts(): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
            ?: return emptyMap()
        return String(raw, ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
            val i = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val head = chunk.substring(0, i)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            Part(name, Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                chunk.substring(i + 4).removeSuffix("\r\n").toByteArray(ISO_8859_1))
        }.associateBy { it.name }
    }
}

class Resp(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

fun json(x: Any?, status: Int = 200) = Resp(status, gson.toJson(x).toByteArray(UTF_8))
/** The app's envelope: {code: 200, message, data}. */
fun ok(data: Any? = null) = json(obj("code" to 200, "message" to "success", "data" to data))
/** Replies whose fields the app reads at the top level, next to code. */
fun top(vararg p: Pair<String, Any?>) = json(obj("code" to 200, "message" to "success", *p))
fun fail(code: Int, message: String) = json(obj("code" to code, "message" to message))
fun html(text: String) = Resp(200, "<!doctype html><meta charset=utf-8><body>$text".toByteArray(UTF_8), "text/html; charset=utf-8")
