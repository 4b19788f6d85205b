/*
 * Looks up the version code of an installed package, giving null when the package manager throws,
 * as for an uninstalled package.
 */
package de.elrorix.appstore

import android.content.Context

/** Package names the store ships. */
val KNOWN_PACKAGES = setOf(
    "de.elrorix.appstore",
    "de.elrorix.weather",
    "de.elrorix.batterymonitor",
    "de.elrorix.obd",
)

fun installedVersion(context: Context, packageName: String): Long? = runCatching {
    context.packageManager.getPackageInfo(packageName, 0).longVersionCode
}.getOrNull()
