/*
 * Unit tests of catalog parsing, release signature checks and status comparison, built on the
 * shared TestData fixtures.
 */
package de.elrorix.appstore

import de.elrorix.appstore.TestData.catalog
import de.elrorix.appstore.TestData.json
import de.elrorix.appstore.TestData.signed
import de.elrorix.appstore.TestData.verifier
import de.elrorix.appstore.TestData.weather
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest {
    @Test fun parseCountsInvalidAndRejectedEntries() {
        // Three entries: a signed weather release kept, one with no package counted invalid, and
        // an unsigned release of another package counted rejected.
        val parsed = Catalog.parse(
            catalog(json(signed(weather)), """{"name":"ohne Paket"}""", json(weather.copy(packageName = "de.elrorix.obd"))),
            verifier,
        )
        assertEquals(listOf(weather.packageName), parsed.apps.map { it.packageName })
        assertEquals(1, parsed.invalid)
        assertEquals(1, parsed.rejected)
        assertEquals("test", parsed.user)

        // Unknown schema and truncated text both throw IllegalArgumentException, while a missing
        // user throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { Catalog.parse("""{"schema":2,"user":"x","apps":[]}""", verifier) }
        assertThrows(IllegalStateException::class.java) { Catalog.parse("""{"schema":1,"apps":[]}""", verifier) }
        assertThrows(IllegalArgumentException::class.java) { Catalog.parse("""{"schema":1,"user":"x",""", verifier) }
    }

    @Test fun releaseCheckAcceptsOnlyUnchangedEntriesSignedByAKnownKey() {
        assertTrue(verifier.accepts(signed(weather)))
        // Changing a signed field, here the version code, breaks the signature.
        assertFalse(verifier.accepts(signed(weather).copy(versionCode = 13)))
        assertFalse(verifier.accepts(signed(weather, key = "unknown")))
        assertFalse(ReleaseSignature.ELRORIX.accepts(signed(weather)))
    }

    @Test fun statusComparesInstalledWithCatalogVersion() {
        // Against catalog version 12: none installed, 11 older, 12 equal, 13 newer.
        assertEquals(
            listOf(AppStatus.NOT_INSTALLED, AppStatus.UPDATE_AVAILABLE, AppStatus.UP_TO_DATE, AppStatus.NEWER_INSTALLED),
            listOf(null, 11L, 12L, 13L).map { statusOf(it, weather) },
        )
    }
}
