package de.elrorix.appstore

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** Runs stubs/StoreServer.java on port 443 over a copy of stubs/store that tests may change. */
object StandInStore {
    const val TOKEN = "k7Qm2xVb9Lz4"
    val folder: File = Files.createTempDirectory("store").toFile().also { File("stubs/store").copyRecursively(it) }
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    fun start() {
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/StoreServer.java", folder.path).redirectErrorStream(true).start()
        val line = process!!.inputStream.bufferedReader().readLine()
        check(line.orEmpty().startsWith("Stand-in")) { "stand-in store did not start: $line" }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
    }
}

/** Runs the main looper until [condition] holds, while downloads and fetches go on in the background. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * A fresh app process, as on a device: WorkManager initialized as the app's start-up does it (Robolectric
 * runs no content provider), and no view model factory left holding an earlier test's Application.
 */
fun startAppProcess() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        ApplicationProvider.getApplicationContext(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
