/*
 * Parses JSON text with kotlinx.serialization and rebuilds the tree as JsonValue nodes, recursing
 * through objects and arrays; numbers stay text, so 1.0 keeps "1.0".
 */
package de.elrorix.appstore

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** JSON text into [JsonValue]s; numbers keep their source text. Malformed text throws. */
object StructuredJson {
    fun parse(text: String): JsonValue = convert(Json.parseToJsonElement(text))

    private fun convert(element: JsonElement): JsonValue = when (element) {
        is JsonObject -> JsonValue.Object(element.mapValues { convert(it.value) })
        is JsonArray -> JsonValue.Array(element.map(::convert))
        // JsonNull is itself a JsonPrimitive, so this branch must come before the primitive one.
        JsonNull -> JsonValue.NullValue
        is JsonPrimitive -> when {
            // isString tells a quoted "true" from the literal true, which becomes a BooleanValue.
            element.isString -> JsonValue.StringValue(element.content)
            else -> element.booleanOrNull?.let(JsonValue::BooleanValue) ?: JsonValue.NumberValue(element.content)
        }
    }
}
