/*
 * Typed accessors over JsonValue, each reading one named member of an Object. They give null, or
 * an empty list, when the receiver is not an object, the key is absent, or the value has another
 * type.
 */
package de.elrorix.appstore

fun JsonValue.field(name: String): JsonValue? = (this as? JsonValue.Object)?.values?.get(name)

fun JsonValue.string(name: String): String? = (field(name) as? JsonValue.StringValue)?.value

/**
 * Numbers keep their source text, so a value such as "1.5" or one beyond Long range gives null
 * rather than a truncated long.
 */
fun JsonValue.long(name: String): Long? =
    (field(name) as? JsonValue.NumberValue)?.value?.toLongOrNull()

fun JsonValue.double(name: String): Double? =
    (field(name) as? JsonValue.NumberValue)?.value?.toDoubleOrNull()

fun JsonValue.boolean(name: String): Boolean? =
    (field(name) as? JsonValue.BooleanValue)?.value

/**
 * Array elements of any other type are dropped silently rather than failing the whole list.
 */
fun JsonValue.objects(name: String): List<JsonValue.Object> =
    (field(name) as? JsonValue.Array)?.values.orEmpty()
        .filterIsInstance<JsonValue.Object>()

fun JsonValue.strings(name: String): List<String> =
    (field(name) as? JsonValue.Array)?.values.orEmpty()
        .mapNotNull { (it as? JsonValue.StringValue)?.value }
