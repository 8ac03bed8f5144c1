package com.rentaza.adblocker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentaza.adblocker.testing.LocalDns
import com.rentaza.adblocker.testing.Packets
import com.rentaza.adblocker.testing.ServiceHost
import com.rentaza.adblocker.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tun.TunDevice

/**
 * Starts the app under Robolectric as Android does (the manifest's App, then the launcher
 * activity), prints what the main screen shows and saves it as a PNG under target/. Run by the
 * README's start commands, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<App>()
        return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun show(scenario: ActivityScenario<MainActivity>, png: String) {
        compose.waitForIdle()
        println("──── screen ────")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        scenario.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/$png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("──── saved target/$png ────")
    }

    @Test
    fun mainScreen() {
        launch().use {
            waitForText("VPN disconnected — tap to protect")
            show(it, "main-screen.png")
        }
    }

    /** Protection on, with dnsmasq as the Custom upstream; a few queries through the tunnel. */
    @Test
    fun protection() {
        LocalDns.start()
        launch().use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Custom").performClick()
            waitForText("DNS servers, comma separated")
            compose.onNodeWithText("DNS servers, comma separated").performTextInput(LocalDns.SERVER)
            compose.onNodeWithText("Home").performClick()
            waitForText("VPN disconnected — tap to protect")
            compose.onNodeWithText("Start Protection").performClick()
            scenario.onActivity(ServiceHost::consent)
            ServiceHost.deliver()
            println("tunnel: address ${TunDevice.addresses} route ${TunDevice.routes} dns ${TunDevice.dnsServers}")
            for (name in listOf(LocalDns.ALLOWED, "doubleclick.net", "www.googleadservices.com")) {
                TunDevice.send(Packets.udp4(Packets.dnsQuery(name)))
                val reply = TunDevice.receive()
                val dns = reply?.let { Packets.dns(it) }
                val rcode = dns?.let { Packets.rcode(it) }
                val answer = dns?.takeIf { rcode == 0 }?.let { it.takeLast(4).joinToString(".") { b -> (b.toInt() and 0xFF).toString() } }
                println("query $name -> " + when (rcode) { null -> "no reply"; 0 -> "NOERROR $answer"; 3 -> "NXDOMAIN"; 2 -> "SERVFAIL"; else -> "rcode $rcode" })
            }
            compose.mainClock.advanceTimeBy(1500)
            show(scenario, "protection.png")
        }
    }
}
