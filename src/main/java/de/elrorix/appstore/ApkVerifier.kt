/*
 * Checks a downloaded APK against its catalog entry before install, and throws
 * IllegalStateException with a German message at the first mismatch. The archive must parse, its
 * package name and version code must equal the entry's, and certSha256 must be among its
 * signing-certificate SHA-256 digests. If the package is already installed, its digests must share
 * at least one with the APK.
 */
package de.elrorix.appstore

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest

object ApkVerifier {
    fun verify(context: Context, apk: File, app: CatalogApp) {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("Die geladene Datei ist keine gültige APK.")
        check(info.packageName == app.packageName) { "APK gehört zu einem anderen App-Paket." }
        check(info.longVersionCode == app.versionCode) { "APK-Version stimmt nicht mit dem Katalog überein." }

        val signatures = info.digests()
        if (app.certSha256 !in signatures) error("APK ist nicht mit dem ElroRix-Schlüssel dieser App signiert.")

        // A missing package makes getPackageInfo throw, which becomes null here, so first installs
        // skip the comparison.
        val installed = runCatching {
            context.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }.getOrNull()
        if (installed != null && installed.digests().intersect(signatures).isEmpty()) {
            error("Die installierte App hat eine andere Signatur. Bitte die alte Version einmal deinstallieren.")
        }
    }

    private fun PackageInfo.digests(): Set<String> {
        // Without signing info the set is empty, which fails both signature checks.
        val signing = signingInfo ?: return emptySet()
        // For a single signer the rotation history is used, so any older key in the lineage also
        // matches.
        val certificates = if (signing.hasMultipleSigners()) signing.apkContentsSigners
        else signing.signingCertificateHistory
        return certificates.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
        }.toSet()
    }
}
