/*
 * Stand-in backend (not part of the app): AI product recognition from the samples learned through
 * /api/ai-learning/... and /api/ai-cloud/hard-case. Each image becomes a 4x4 grid of mean RGB values; an image is
 * recognised as the products whose samples lie nearest. The "model" is that sample set.
 */
package com.selvolix.weighingscale.server

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sqrt

class Recognizer(private val store: Store) {
    private val samples get() = store.all("ai_samples")

    fun feature(base64: String?): DoubleArray? {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) }.getOrNull() ?: return null
        val sums = DoubleArray(48)
        val counts = IntArray(16)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val cell = (y * 4 / img.height) * 4 + x * 4 / img.width
            val rgb = img.getRGB(x, y)
            for (c in 0..2) sums[cell * 3 + c] += ((rgb shr (16 - 8 * c)) and 255) / 255.0
            counts[cell]++
        }
        return DoubleArray(48) { sums[it] / counts[it / 3].coerceAtLeast(1) }
    }

    private fun featureOf(s: JsonObject) = s.getAsJsonArray("feature").map { it.asDouble }.toDoubleArray()
    private fun similarity(a: DoubleArray, b: DoubleArray) = 1 - sqrt(a.indices.sumOf { (a[it] - b[it]).let { d -> d * d } } / a.size)
    private fun label(s: JsonObject) = s.str("product_name") ?: s.str("product_id") ?: ""

    /** Stores a sample of a product (by id, else by name); null when the image can't be read. */
    fun learn(productId: String?, productName: String?, base64: String?, source: String, verified: Boolean): JsonObject? {
        val f = feature(base64) ?: return null
        val p = store.find("products", productId) ?: store.find("products", productName, "name")
        return store.add("ai_samples", obj("product_id" to (p?.str("id") ?: productId), "product_name" to (productName ?: p?.str("name")),
            "source" to source, "verified" to verified, "feature" to f))
    }

    /** Per product: its samples; what /api/ai-learning/products and the sample stats report. */
    fun learned(): JsonObject {
        val products = samples.groupBy { label(it) }.map { (_, l) ->
            obj("product_id" to l[0].str("product_id"), "product_name" to label(l[0]), "sample_count" to l.size,
                "verified_count" to l.count { it.bool("verified") })
        }
        return obj("products" to products, "total_products" to products.size, "ready" to products.count { it.num("sample_count") >= 3 })
    }

    /** The nearest products, best first, as the app's candidates. */
    fun recognize(f: DoubleArray, topN: Int): List<Pair<String, JsonObject>> =
        samples.groupBy { label(it) }.map { (name, l) -> name to l.maxOf { similarity(f, featureOf(it)) } to l[0] }
            .sortedByDescending { it.first.second }.take(topN)
            .map { (best, s) -> best.first to candidate(s, best.second) }

    private fun candidate(s: JsonObject, confidence: Double): JsonObject {
        // A label taught through quick-learn points at the product it was mapped to.
        val alias = store.find("ai_aliases", label(s), "ai_label")
        val p = store.find("products", alias?.str("product_id") ?: s.str("product_id")) ?: store.find("products", label(s), "name")
        return obj("product_id" to (p?.str("id") ?: s.str("product_id")), "name" to (p?.str("name") ?: label(s)),
            "price" to p?.num("price"), "unit" to p?.str("unit"), "is_weighted" to p?.bool("isWeighted"), "image_url" to p?.str("imageUrl"),
            "category_name" to p?.str("category"), "confidence" to Math.round(confidence * 1000) / 1000.0, "source" to "fewshot",
            "learned" to true, "plu_code" to p?.str("pluCode"), "barcode" to p?.str("barcode"), "member_price" to p?.num("memberPrice"))
    }

    /** The sample set as a downloadable model file. */
    fun modelFile(): String = gson.toJson(obj("labels" to samples.map { label(it) }.distinct(),
        "samples" to samples.map { obj("label" to label(it), "product_id" to it.str("product_id"), "feature" to it.get("feature")) }))

    /** Model info, or null before anything is learned; accuracy = leave-one-out nearest-sample hits, in percent. */
    fun model(base: String): JsonObject? {
        if (samples.isEmpty()) return null
        val file = modelFile().toByteArray()
        val hits = samples.count { s ->
            samples.filter { it !== s }.maxByOrNull { similarity(featureOf(s), featureOf(it)) }?.let { label(it) == label(s) } ?: false
        }
        return obj("model_name" to "visual_recognition", "model_type" to "visual_recognition", "version" to "1.0.${samples.size}",
            "file_url" to "$base/api/ai-model/file", "file_size" to file.size,
            "file_hash" to MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) },
            "accuracy" to Math.round(hits * 1000.0 / samples.size) / 10.0, "labels" to samples.map { label(it) }.distinct())
    }
}
