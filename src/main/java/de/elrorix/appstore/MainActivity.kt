/*
 * Hosts the Compose store UI and routes elrorix-appstore deep links into the shared
 * StoreViewModel. Links are handled both at creation and on later intents delivered to the running
 * activity, and installed versions are re-read on every resume.
 */
package de.elrorix.appstore

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    /**
     * Created lazily because ViewModelProvider needs an attached activity; the provider hands back
     * the same instance across configuration changes.
     */
    private val vm: StoreViewModel by lazy { ViewModelProvider(this)[StoreViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        handle(intent)
        setContent {
            StoreTheme {
                StoreApp(vm)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.refreshInstalled()
    }

    /** Consumes elrorix-appstore:// deep links: a setup code to offer, or a package to focus. */
    private fun handle(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        if (data.scheme != "elrorix-appstore") return
        // A setup link passes its whole URI text to Credentials.fromSetupCode and is offered only
        // if that yields credentials. An app link is focused only when its last path segment
        // matches CatalogApp.PACKAGE_RE, and any other host is ignored.
        when (data.host) {
            "setup" -> Credentials.fromSetupCode(data.toString())?.let(vm::offerSetup)
            "app" -> data.lastPathSegment
                ?.takeIf { CatalogApp.PACKAGE_RE.matches(it) }
                ?.let(vm::focus)
        }
        intent.data = null // consume the link so it is handled only once
    }
}
