/*
 * Builds fixtures for catalog tests from one EC key pair generated on first use: verifier accepts
 * signatures under the key id test, and signed attaches such a signature to an entry. weather is
 * an unsigned base entry that tests copy and change, and json plus catalog turn entries into the
 * catalog text that Catalog.parse reads.
 */
package de.elrorix.appstore

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** A release key of the tests' own (P-256) and catalogs signed with it. */
object TestData {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    /**
     * The public key is passed X.509-encoded in Base64 under the id test, the same name signed
     * uses by default.
     */
    val verifier = ReleaseSignature.verifier(mapOf("test" to Base64.getEncoder().encodeToString(keys.public.encoded)))

    val weather = CatalogApp(
        packageName = "de.elrorix.weather", name = "Wetter", summary = "", certSha256 = "ab".repeat(32),
        channel = "stable", versionCode = 12, versionName = "2.1.0", file = "apps/weather.apk", size = 1,
        sha256 = "cd".repeat(32), changes = emptyList(), published = "", sigKey = null, sig = null, icon = null,
    )

    /**
     * The message is taken from the entry as passed in, before sigKey and sig are set; key only
     * names the signer, as the test private key always signs.
     */
    fun signed(app: CatalogApp, key: String = "test"): CatalogApp = app.copy(
        sigKey = key,
        sig = Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(ReleaseSignature.message(app)); sign() },
        ),
    )

    /**
     * Values are inserted without escaping, and a null sigKey or sig becomes the quoted string
     * null rather than JSON null.
     */
    fun json(app: CatalogApp): String = """{"package":"${app.packageName}","name":"${app.name}",""" +
        """"certSha256":"${app.certSha256}","channel":"${app.channel}","versionCode":${app.versionCode},""" +
        """"versionName":"${app.versionName}","file":"${app.file}","size":${app.size},"sha256":"${app.sha256}",""" +
        """"sigKey":"${app.sigKey}","sig":"${app.sig}"}"""

    /**
     * Entries are already JSON objects joined by commas, so no entries give an empty apps array.
     */
    fun catalog(vararg entries: String) = """{"schema":1,"user":"test","apps":[${entries.joinToString(",")}]}"""
}
