/*
 * Models a parsed JSON tree as a closed set of cases, with numbers kept as raw text so readers
 * pick the numeric type.
 */
package de.elrorix.appstore

/** A parsed JSON value. */
sealed interface JsonValue {
    data class Object(val values: Map<String, JsonValue>) : JsonValue
    data class Array(val values: List<JsonValue>) : JsonValue
    data class StringValue(val value: String) : JsonValue
    data class NumberValue(val value: String) : JsonValue
    data class BooleanValue(val value: Boolean) : JsonValue
    data object NullValue : JsonValue
}
