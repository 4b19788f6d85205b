/*
 * Tests StoreClient against the store started before each test: rejected credentials and an
 * oversized catalog must fail, a download whose announced size differs from the bytes served or
 * whose path leads outside the store's API must be refused, and only a well-formed setup link
 * yields Credentials. Tests add users and catalogs by writing files into StandInStore.folder, so
 * those files must exist before the client call that reads them.
 */
package de.elrorix.appstore

import androidx.test.ext.junit.runners.AndroidJUnit4
import de.elrorix.appstore.TestData.weather
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreClientTest {
    private val client = StoreClient()
    /**
     * Downloads are aimed at this temporary file, and the size and path test checks that no
     * sibling with a .part suffix is left behind.
     */
    private val destination = File.createTempFile("app", ".apk")

    @Before fun startStore() = StandInStore.start()

    @Test fun rejectedCredentialsAndOversizedCatalogFail() {
        // These credentials must surface as AuthenticationException rather than as a generic
        // failure.
        assertThrows(AuthenticationException::class.java) { client.fetchCatalog(Credentials("werkstatt", "falsch")) }

        // Adds the user gross with token geheim, so the next request authenticates and reaches
        // that user's catalog.
        File(StandInStore.folder, "users.properties").appendText("gross=geheim\n")
        // The padding alone is MAX_BYTES spaces, so with the JSON around it the body is longer
        // than MAX_BYTES, and the asserted message shows the size limit rejected it.
        File(StandInStore.folder, "catalogs/gross.json").writeText(TestData.catalog(" ".repeat(Catalog.MAX_BYTES)))
        val error = assertThrows(IllegalStateException::class.java) { client.fetchCatalog(Credentials("gross", "geheim")) }
        assertEquals("Katalog ist zu groß.", error.message)
    }

    @Test fun downloadChecksSizeAndPath() {
        File(StandInStore.folder, "api/public/ten.apk").writeBytes(ByteArray(10))
        // Ten bytes are served from api/public/ten.apk, but the entry announces 11, so the
        // download must stop with the size mismatch message.
        val announced = weather.copy(file = "public/ten.apk", size = 11)
        val error = assertThrows(IllegalStateException::class.java) { client.download(announced, null, destination) {} }
        assertEquals("Server meldet eine unerwartete Dateigröße.", error.message)

        // A relative path climbing above the API root and an absolute URL on another host must
        // both be rejected as invalid arguments.
        for (outside in listOf("../../other/x.apk", "https://other.example/appstore/api/x.apk")) {
            assertThrows(IllegalArgumentException::class.java) { client.download(weather.copy(file = outside), null, destination) {} }
        }
        // A refused download, whether by size or by path, must not leave its partial file behind.
        assertFalse(File("${destination.path}.part").exists())
    }

    @Test fun setupCodeIsTheSetupLink() {
        // Leading spaces and a trailing newline around the link are tolerated.
        assertEquals(Credentials("werkstatt", "t0k"), Credentials.fromSetupCode(" elrorix-appstore://setup?user=werkstatt&token=t0k\n"))
        // Empty input, a bare user and token, another path, an empty token and another scheme each
        // give null; passing the code as the assertion message makes a failure name its input.
        for (code in listOf("", "werkstatt t0k", "elrorix-appstore://app/x?user=a&token=b", "elrorix-appstore://setup?user=a&token=", "https://setup?user=a&token=b")) {
            assertNull(code, Credentials.fromSetupCode(code))
        }
    }
}
