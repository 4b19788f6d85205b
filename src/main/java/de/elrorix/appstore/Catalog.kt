/*
 * Parses catalog JSON into the user, their groups and the app entries, and counts the entries it
 * drops. Each app object becomes a CatalogApp; an entry missing a required field, or throwing any
 * other RuntimeException, counts as invalid. The remaining entries then pass through the release
 * verifier, and each one it refuses counts as rejected.
 */
package de.elrorix.appstore

data class Catalog(val user: String, val groups: List<String>, val apps: List<CatalogApp>, val rejected: Int = 0, val invalid: Int = 0) {
    companion object {
        const val MAX_BYTES = 256 * 1024

        fun parse(json: String, verifier: ReleaseVerifier = ReleaseSignature.ELRORIX): Catalog {
            val root = StructuredJson.parse(json)
            // A missing or other schema throws IllegalArgumentException that is not caught, so the
            // whole catalog fails.
            require(root.long("schema") == 1L) { "Unbekanntes Katalogformat" }
            var invalid = 0
            val parsed = root.objects("apps").mapNotNull { value ->
                try {
                    CatalogApp(
                        packageName = value.string("package") ?: error("package fehlt"),
                        name = value.string("name") ?: error("name fehlt"),
                        summary = value.string("summary").orEmpty(),
                        certSha256 = value.string("certSha256") ?: error("certSha256 fehlt"),
                        channel = value.string("channel") ?: "stable",
                        versionCode = value.long("versionCode") ?: error("versionCode fehlt"),
                        versionName = value.string("versionName") ?: error("versionName fehlt"),
                        file = value.string("file") ?: error("file fehlt"),
                        size = value.long("size") ?: error("size fehlt"),
                        sha256 = value.string("sha256") ?: error("sha256 fehlt"),
                        changes = value.strings("changes"),
                        published = value.string("published").orEmpty(),
                        sigKey = value.string("sigKey"),
                        sig = value.string("sig"),
                        icon = CatalogApp.validIcon(value.string("icon")),
                    )
                } catch (e: RuntimeException) {
                    // Five app objects with one lacking versionCode give four parsed entries and
                    // invalid = 1.
                    invalid += 1
                    null
                }
            }
            // Exceptions from accepts are not caught here and abort the whole parse.
            val apps = parsed.filter(verifier::accepts)
            // With four parsed entries and three accepted, rejected is 1; a missing user still
            // fails the whole parse.
            return Catalog(
                user = root.string("user") ?: error("user fehlt"),
                groups = root.strings("groups"),
                apps = apps,
                rejected = parsed.size - apps.size,
                invalid = invalid,
            )
        }
    }
}
