/*
 * Fetches the store catalog and downloads APK files over HTTPS, optionally with Basic-Auth
 * credentials. Both fetchCatalog and download open their requests through connection, map HTTP 401
 * and 403 to AuthenticationException, and treat any other non-200 status as an error. The catalog
 * is read with a size cap through readAtMost. A download is streamed into a temporary file while
 * its length and SHA-256 are checked against the catalog entry, and only a verified file is
 * renamed to the destination.
 */
package de.elrorix.appstore

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

import javax.net.ssl.HttpsURLConnection

// Lädt Katalog und APKs ausschließlich über HTTPS; Zugangsdaten werden als Basic-Auth mitgeschickt.
class StoreClient(private val apiUrl: String = BuildConfig.API_URL) {
    /**
     * Returns the parsed catalog or throws: AuthenticationException for 401 or 403,
     * IllegalStateException for other statuses or an oversized body.
     */
    fun fetchCatalog(credentials: Credentials?): Catalog {
        val path = if (credentials == null) "public/catalog.json" else "catalog.json"
        // The path is resolved relative to apiUrl, so the last segment of apiUrl is replaced
        // unless it ends with a slash.
        val connection = connection(URL(URL(apiUrl), path), credentials)
        try {
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw AuthenticationException()
            }
            if (status != HttpURLConnection.HTTP_OK) error("Katalog nicht abrufbar (HTTP $status).")
            // Reading one byte more than the limit is what lets the next line tell an exactly full
            // catalog from an oversized one.
            val bytes = connection.inputStream.use { it.readAtMost(Catalog.MAX_BYTES + 1) }
            if (bytes.size > Catalog.MAX_BYTES) error("Katalog ist zu groß.")
            return Catalog.parse(bytes.toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The progress callback receives downloaded bytes divided by the announced size, for example
     * 32768 of 65536 gives 0.5.
     */
    fun download(app: CatalogApp, credentials: Credentials?, destination: File, progress: (Float) -> Unit): File {
        val api = URL(apiUrl)
        val target = URL(api, app.file)
        // An absolute URL in app.file would replace the API host during resolution, so scheme,
        // host and port must match the API.
        require(target.protocol == "https" && target.host == api.host && target.port == api.port)
        require(target.path.startsWith(api.path))

        // The data goes into a ".part" file next to the destination, and any leftover from an
        // earlier attempt is deleted first.
        val temporary = File(destination.parentFile, "${destination.name}.part")
        temporary.delete()
        val connection = connection(target, credentials)
        try {
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw AuthenticationException()
            }
            if (status != HttpURLConnection.HTTP_OK) error("Download fehlgeschlagen (HTTP $status).")
            // A negative length means the server sent no Content-Length, so the size is then only
            // checked while streaming.
            if (connection.contentLengthLong >= 0 && connection.contentLengthLong != app.size) {
                error("Server meldet eine unerwartete Dateigröße.")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            connection.inputStream.use { input ->
                temporary.outputStream().buffered().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // This aborts as soon as the stream passes the announced size instead of
                        // writing the whole body first.
                        if (downloaded > app.size) error("APK ist größer als angekündigt.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        progress(downloaded.toFloat() / app.size)
                    }
                }
            }
            connection.disconnect()
            // The stream can end early without an error, so a short file is rejected here.
            if (downloaded != app.size) error("APK ist unvollständig.")
            // toHex yields lowercase hex, so the catalog hash must be lowercase to match.
            check(digest.digest().toHex() == app.sha256) { "SHA-256-Prüfung der APK fehlgeschlagen." }
            // Removing the old file first keeps an existing destination from blocking the rename.
            destination.delete()
            check(temporary.renameTo(destination)) { "APK konnte nicht bereitgestellt werden." }
            return destination
        } catch (error: Throwable) {
            connection.disconnect()
            temporary.delete()
            throw error
        }
    }

    private fun connection(url: URL, credentials: Credentials?): HttpsURLConnection {
        require(url.protocol == "https")
        val authorization = credentials?.let {
            Base64.getEncoder().encodeToString("${it.user}:${it.token}".toByteArray(Charsets.UTF_8))
        }
        return (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            // With redirects off, a 3xx answer reaches the callers as a non-200 status and fails.
            instanceFollowRedirects = false
            useCaches = false
            authorization?.let { setRequestProperty("Authorization", "Basic $it") }
            setRequestProperty("User-Agent", "Example-Appstore/1.2.3")
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, for example 10 gives "0a" and -1 gives "ff".
 */
fun ByteArray.toHex() = joinToString(separator = "", transform = { "%02x".format(it) })

/**
 * It allocates maxBytes, fills until full or end of stream and returns only the filled part, so a
 * 4-byte stream with maxBytes 10 yields 4 bytes.
 */
fun InputStream.readAtMost(maxBytes: Int): ByteArray {
    val output = ByteArray(maxBytes)
    var total = 0
    while (total < output.size) {
        val read = read(output, total, output.size - total)
        // A read of zero bytes also ends the loop.
        if (read <= 0) break
        total += read
    }
    return output.copyOf(total)
}
