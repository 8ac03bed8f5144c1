/*
 * Checks the Settings flow that downloads a custom blocklist, switches it off and on, and deletes
 * it, along with BlocklistRepository.parse on its own. A local HTTP server serves a fixed list
 * text to each test, and openDialog fills the import dialog through the UI. Results are checked
 * through the rule engine's isBlocked, the stored custom sets and the toasts, and each check is
 * polled with waitUntil because importing and rule rebuilding happen off the UI thread.
 */
package com.rentaza.adblocker.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.rentaza.adblocker.data.BlocklistRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 14: importing a custom blocklist from Settings, its switch and delete, and the parser. */
@RunWith(RobolectricTestRunner::class)
class CustomListTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Six lines with rules in hosts, AdGuard and plain form, plus a comment, a blank line and a
     * repeated entry, which should come to 3 distinct domains.
     */
    private val list = "# my list\n0.0.0.0 ads.example.com\n||Tracker.Example.org^\n\nplain.example.net # inline\n0.0.0.0 ads.example.com\n"
    /**
     * Port 0 takes a free port. The server starts when the test instance is built and is stopped
     * in stop after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/list.txt") { ex ->
            val body = list.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    /**
     * Polls the semantics tree instead of asserting once, since the text may appear only after
     * background work.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * The import button is scrolled into view first because it may be below the visible part of
     * the Settings list.
     */
    private fun openDialog(name: String, url: String) {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("＋  Import Custom Blocklist  (download)").performScrollTo().performClick()
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("URL").performTextInput(url)
    }

    @Test fun importedListBlocksWhileEnabledAndGoesWhenDeleted() {
        compose.waitUntil(5000) { vm.ruleEngine.ready.value }
        openDialog("My list", "http://127.0.0.1:${server.address.port}/list.txt")
        compose.onNodeWithText("Import").performClick()
        gone("Import blocklist")
        // Retries the scroll until a row reading "3 domains" exists, which shows that the repeated
        // entry was counted once.
        compose.waitUntil(5000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("3 domains")) }.isSuccess }
        // "tracker.example.org" is expected in lower case even though the list writes it as
        // "Tracker.Example.org".
        compose.waitUntil(5000) { listOf("ads.example.com", "tracker.example.org", "plain.example.net").all(vm.ruleEngine::isBlocked) }

        // The toggle is expected to be the imported list's only switch. Turning it off must
        // unblock its domains, and turning it on must block them again.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(5000) { !vm.ruleEngine.isBlocked("ads.example.com") }
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5000) { vm.ruleEngine.isBlocked("ads.example.com") }

        compose.onNodeWithText("Delete").performClick()
        gone("My list")
        compose.waitUntil(5000) { !vm.ruleEngine.isBlocked("ads.example.com") }
        // Deleting must clear the stored custom domain set as well as the row.
        assertTrue(runBlocking { vm.userData.customSet() }.isEmpty())
    }

    @Test fun emptyFieldsOrFailedDownloadTellTheUserAndStoreNothing() {
        openDialog("", "")
        compose.onNodeWithText("Import").performClick()
        assertEquals("Enter a name and a URL", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Name").performTextInput("Missing")
        // Port 1 on localhost has no listener, so the download fails.
        compose.onNodeWithText("URL").performTextInput("http://127.0.0.1:1/list.txt") // nothing listens there
        compose.onNodeWithText("Import").performClick()
        // waitForIdle inside the loop lets the failure toast be posted before it is read.
        compose.waitUntil(5000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast().startsWith("Import failed") }
        // The dialog stays open after a failed import so the user can correct the input.
        compose.onNodeWithText("Import blocklist").assertExists()
        assertTrue(runBlocking { vm.customLists.first() }.isEmpty())
        compose.onNodeWithText("Cancel").performClick()
        gone("Import blocklist")
    }

    @Test fun parserReadsHostsAdguardAndPlainLines() {
        val text = """
            # hosts comment
            127.0.0.1 localhost
            0.0.0.0 WWW.Ads.Example.com   # trailing
            ||tracker.example.org^${'$'}third-party
            ! adguard comment
            @@||allowed.example.org^
            plain.example.net
            0.0.0.0 0.0.0.0
            plain.example.net
        """.trimIndent()
        assertEquals(listOf("ads.example.com", "tracker.example.org", "plain.example.net"), BlocklistRepository.parse(text))
    }
}
