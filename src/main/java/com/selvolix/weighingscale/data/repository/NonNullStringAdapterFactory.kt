package com.selvolix.weighingscale.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Modifier

/**
 * Wraps Gson's delegate adapters so that, after deserialization, any instance
 * `String` field left null (missing or `null` in the JSON) is normalized to `""`
 * via reflection. Lists are walked element by element.
 */
class NonNullStringAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        return try {
            // Passing this factory makes Gson skip it when finding the delegate, so the wrapper
            // never wraps itself.
            val delegate = gson.getDelegateAdapter(this, type)
            object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) = delegate.write(out, value)
                override fun read(reader: JsonReader): T? {
                    // Read with the delegate and patch null String fields afterwards.
                    return try {
                        val obj = delegate.read(reader)
                        fixNullsIfNeeded(obj)
                        obj
                    } catch (e: Exception) {
                        // The reader may already be partly consumed, so the error is passed on.
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("NonNullStringAdapter", "create failed: ${e.message}")
            // Returning null lets Gson fall back to the next factory for this type.
            null
        }
    }

    private fun fixNullsIfNeeded(obj: Any?) {
        if (obj == null || obj is String || obj is Number || obj is Boolean) return
        if (obj is List<*>) {
            obj.forEach { fixNullsIfNeeded(it) }
            return
        }
        try {
            val cls = obj.javaClass
            // Only fields declared on the runtime class are visited; inherited fields and nested
            // non-list objects are left as read.
            for (field in cls.declaredFields) {
                // A field that cannot be read or set is skipped.
                try {
                    if (field.type != String::class.java) continue
                    if (Modifier.isStatic(field.modifiers)) continue
                    if (field.name.startsWith("$")) continue   // skip synthetic fields
                    // Kotlin properties compile to private fields, so access must be opened first.
                    field.isAccessible = true
                    if (field.get(obj) == null) {
                        field.set(obj, "")
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }
}
