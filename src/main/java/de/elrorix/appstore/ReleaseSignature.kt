/*
 * Verifies release signatures for catalog entries. A fixed map of ECDSA public keys is parsed once
 * into a verifier. For each entry, the verifier rebuilds a canonical text message from the entry's
 * fields and checks the entry's base64 signature against the key named by its key id.
 */
package de.elrorix.appstore

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object ReleaseSignature {
    /** Pinned release keys, by key id. */
    private val KEYS = mapOf(
        "lp-freigabe-1" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY6nZYiGIt4CfvTZM8s+sClX1LQenvvR5/52RhJZKxHmHuVTywX3848p6/QXAFGedCpfHxWI4JJ+FFUfKql4G+Q==",
        "lp-freigabe-2" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjQKQ/rVMW1zo7VyKai7R6mHc5k7RlzzwH1DyaSyYBjzSuQJTGvgc987fttG6jx63096hqYzkewnz/zrgt9vUTQ==",
    )

    /** Verifier over the pinned release keys. */
    val ELRORIX: ReleaseVerifier by lazy { verifier(KEYS) }

    /** The signed message: header line and one line per field, each newline-terminated, UTF-8. */
    fun message(app: CatalogApp): ByteArray {
        val text = buildString {
            appendLine("LP-APPSTORE-FREIGABE-1")
            appendLine("package=${app.packageName}")
            appendLine("channel=${app.channel}")
            appendLine("versionCode=${app.versionCode}")
            appendLine("versionName=${app.versionName}")
            appendLine("sha256=${app.sha256}")
            appendLine("certSha256=${app.certSha256}")
            appendLine("size=${app.size}")
        }
        // Kotlin's toByteArray defaults to UTF-8. The header, field order and field names are all
        // part of the signed bytes, so changing any line invalidates every existing signature.
        return text.toByteArray()
    }

    /**
     * Builds a verifier over keys given as base64-encoded X.509
     * SubjectPublicKeyInfo. ECDSA with SHA-256.
     */
    fun verifier(keys: Map<String, String>): ReleaseVerifier {
        // Keys are decoded eagerly, so a malformed key string throws while the verifier is built
        // rather than rejecting releases later.
        val publicKeys = keys.mapValues { (_, spki) ->
            KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spki)))
        }
        return ReleaseVerifier { app ->
            val key = app.sigKey?.let(publicKeys::get) ?: return@ReleaseVerifier false
            val sig = app.sig ?: return@ReleaseVerifier false
            // Bad base64 or a malformed signature throws inside runCatching and counts as a
            // rejection, the same as verify returning false.
            runCatching {
                Signature.getInstance("SHA256withECDSA").let {
                    it.initVerify(key)
                    it.update(message(app))
                    it.verify(Base64.getDecoder().decode(sig))
                }
            }.getOrDefault(false)
        }
    }
}
