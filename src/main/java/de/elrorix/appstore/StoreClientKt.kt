@file:JvmName("StoreClientKt")

package de.elrorix.appstore

import java.io.InputStream

/**
 * Two lowercase hex digits per byte, e.g. 0x0A gives "0a"; this must match the form of app.sha256.
 */
fun ByteArray.toHex() = joinToString(separator = "", transform = { "%02x".format(it) })

/**
 * Reads until maxBytes or end of stream and returns only the bytes actually read.
 */
fun InputStream.readAtMost(maxBytes: Int): ByteArray {
    val output = ByteArray(maxBytes)
    var total = 0
    while (total < output.size) {
        val read = read(output, total, output.size - total)
        if (read <= 0) break
        total += read
    }
    return output.copyOf(total)
}
