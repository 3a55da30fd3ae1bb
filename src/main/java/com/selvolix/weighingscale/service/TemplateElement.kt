/*
 * Describes one template element's type, position, size, font and colors, defaulting to
 * left-aligned black text at font size 16. Content is the only mutable property, and Gson maps it
 * to the key "content".
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class TemplateElement(
    val type: String = "TEXT",
    @SerializedName("content") var content: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val fontSize: Float = 16f,
    val isBold: Boolean = false,
    val color: String = "#000000",
    val width: Int = 0,
    val height: Int = 0,
    val fillColor: String = "",
    val strokeWidth: Float = 0f,
    val textAlign: String = "LEFT"
)
