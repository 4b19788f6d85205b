package de.elrorix.appstore

/** One app release as the catalog lists it. */
data class CatalogApp(
    val packageName: String,
    val name: String,
    val summary: String,
    val certSha256: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val changes: List<String>,
    val published: String,
    val sigKey: String?,
    val sig: String?,
    val icon: String?,
) {
    companion object {
        /** An Android package name: at least two dot-separated segments, each starting with a letter. */
        val PACKAGE_RE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

        /** Icons bundled with the store, by the name the catalog uses. */
        val ICONS = mapOf(
            "icon_weather" to R.drawable.icon_weather,
            "icon_batterymonitor" to R.drawable.icon_batterymonitor,
        )

        /** Keeps an icon name only when a drawable of that name is bundled. */
        fun validIcon(name: String?): String? = name?.takeIf { it in ICONS }
    }
}
