/*
 * Tests the main screen through MainActivity with the app's real dependency graph. It covers
 * theming, the status card, live activity, the throughput chart, top blocked domains, the
 * blacklist and whitelist tabs, appearance and upstream settings, and the home banner. Most tests
 * act through the UI and then poll the view model's flows or the rule engine with waitUntil.
 * Colour checks render the decor view into a bitmap and look for exact ARGB pixels. State that
 * must exist before the UI reads it is written through the singletons of a created service from
 * injected().
 */
package com.rentaza.adblocker.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdView
import com.rentaza.adblocker.data.UserPrefs
import com.rentaza.adblocker.data.db.QueryLogEntry
import com.rentaza.adblocker.testing.injected
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 and 6 to 13, 15: the main screen through MainActivity, with the app's own Hilt graph. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * A new MainActivity and view model for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tab(name: String) = compose.onNodeWithText(name).performClick()

    /**
     * Waits for idle so the frame reflects the latest state, then draws the whole window at its
     * current size.
     */
    private fun screen(): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
    /**
     * Checks every pixel, so any single pixel in the accent colour passes. The Long literal is
     * turned into the signed Int that getPixel returns.
     */
    private fun Bitmap.has(argb: Long) = (0 until width).any { x -> (0 until height).any { y -> getPixel(x, y) == argb.toInt() } }
    /**
     * Samples the centre column 4 pixels above the bottom edge, where the screen background is
     * expected to show. It is masked to an unsigned Long so it can be compared with literals such
     * as 0xFF0F1115L.
     */
    private fun Bitmap.background() = getPixel(width / 2, height - 4).toLong() and 0xFFFFFFFFL

    @Test fun launchIsThemedBySavedModeAndAccent() {
        assertEquals("dark by default", 0xFF0F1115L, screen().background())
        assertTrue("indigo accent", screen().has(0xFF6366F1L))
        // The saved mode and accent are only read when the activity is recreated, which is why
        // recreate follows. Accent 1 is expected to give teal.
        runBlocking { injected().userPrefs.run { setThemeMode(UserPrefs.ThemeMode.LIGHT); setAccent(1) } }
        compose.activityRule.scenario.recreate()
        val shot = screen()
        assertEquals(0xFFF6F7F9L, shot.background())
        assertTrue("teal accent", shot.has(0xFF14B8A6L))
    }

    @Test fun statusCardFollowsReadyAndRunning() {
        waitFor("VPN disconnected — tap to protect")
        // The count card must show the same number as the loaded blocklist size, 37 here.
        assertEquals(37, vm.blocklist.size.value)
        compose.onNodeWithText("37").assertExists()
        compose.onNodeWithText("Not protected").assertExists()
        vm.stats.setRunning(true)
        waitFor("Ad & tracker filtering active")
        compose.onNodeWithText("Protected").assertExists()
    }

    @Test fun liveActivityShowsNewestSixtyFirst() {
        // Queries Q0 to Q60 are recorded, and the even ones are blocked.
        repeat(61) { vm.stats.recordQuery("Q$it.test", blocked = it % 2 == 0) }
        // Only 60 are kept, newest first, so Q0 is dropped. Names come back in lower case, so
        // "Q60.test" becomes "q60.test".
        assertEquals(60, vm.stats.recent.value.size)
        assertEquals("q60.test", vm.stats.recent.value.first().domain)
        assertEquals("q1.test", vm.stats.recent.value.last().domain)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("q60.test"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("q59.test"))
        assertTrue(compose.onAllNodesWithText("Blocked").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Allowed").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun throughputIsSampledEachSecondAndClearedWhenStopped() {
        vm.stats.setRunning(true)
        repeat(3) { vm.stats.recordQuery("ads.test", true) }
        vm.stats.recordQuery("ok.test", false)
        vm.stats.sampleThroughput()
        // Three blocked queries and one allowed one, followed by a single sample, show as 3 and 1
        // per second.
        waitFor("Blocked 3/s · Allowed 1/s")
        // Reads the sample count as the second word of the chart's content description.
        fun samples() = compose.onNode(hasContentDescription("Throughput", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.ContentDescription].single().split(" ")[1].toInt()
        // The test clock drives the sampling, so 2.5 seconds are expected to give 2 samples.
        compose.mainClock.advanceTimeBy(2500)
        assertEquals(2, samples())
        compose.mainClock.advanceTimeBy(65_000)
        // After another 65 seconds the count stays at 60, so the history is capped.
        assertEquals(60, samples())
        vm.stats.setRunning(false)
        compose.mainClock.advanceTimeBy(1100)
        // About one second after stopping, the history is empty.
        assertEquals(0, samples())
    }

    @Test fun topBlockedComesFromTheQueryLogAndClears() {
        // Rows are written straight to the database that the screen reads, so the screen must pick
        // them up from the query log.
        val log = injected().db.queryLogDao()
        runBlocking {
            listOf("ads.one" to true, "ads.one" to true, "ads.two" to true, "ok.test" to false)
                .forEach { (d, b) -> log.insert(QueryLogEntry(domain = d, blocked = b)) }
        }
        // Each row shows the domain, two spaces and its blocked count. Allowed domains must not
        // appear.
        waitFor("ads.one  2")
        compose.onNodeWithText("ads.two  1").assertExists()
        assertTrue(compose.onAllNodesWithText("ok.test", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Clear log").performClick()
        gone("ads.one  2")
    }

    @Test fun blacklistAddsNormalisedDomainsAndRemoves() {
        tab("Blacklist")
        // The first Add opens the input and the second confirms it.
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Domain to block").performTextInput("WWW.Tracker.Example")
        compose.onNodeWithText("Add").performClick()
        waitFor("tracker.example")
        compose.waitUntil(5000) { vm.ruleEngine.userBlock.value == setOf("tracker.example") }
        compose.onNodeWithText("Remove").performClick()
        gone("tracker.example")
    }

    @Test fun whitelistAddsAndRemovesAllowRules() {
        // Waits first for the bundled rules, so that the later unblocking can only come from the
        // allow rule.
        compose.waitUntil(5000) { vm.ruleEngine.isBlocked("doubleclick.net") }
        tab("Whitelist")
        compose.onNodeWithText("Domain to allow").performTextInput("doubleclick.net")
        compose.onNodeWithText("Add").performClick()
        waitFor("doubleclick.net")
        compose.waitUntil(5000) { !vm.ruleEngine.isBlocked("doubleclick.net") }
        compose.onNodeWithText("Remove").performClick()
        gone("doubleclick.net")
        compose.waitUntil(5000) { vm.ruleEngine.isBlocked("doubleclick.net") }
    }

    @Test fun appearanceIsStoredAndAppliedAtOnce() {
        tab("Settings")
        compose.onNodeWithText("LIGHT").performClick()
        // Picking LIGHT must restyle the running screen without a restart.
        compose.waitUntil(5000) { screen().background() == 0xFFF6F7F9L }
        // The first four clickable nodes are the tabs, so index 4 + 3 is the fourth accent circle,
        // stored as ordinal 3 (amber).
        compose.onAllNodes(hasClickAction())[4 + 3].performClick() // tabs, then the accent circles
        compose.waitUntil(5000) { runBlocking { vm.prefs.accentOrdinal.first() } == 3 }
        assertTrue("amber accent", screen().has(0xFFF59E0BL))
        compose.onNodeWithText("SYSTEM").performClick()
        // Under SYSTEM the screen is expected to stay light here.
        compose.waitUntil(5000) { screen().background() == 0xFFF6F7F9L && runBlocking { vm.prefs.themeMode.first() } == UserPrefs.ThemeMode.SYSTEM }
    }

    @Test fun upstreamChoiceIsStoredForTheNextStart() {
        tab("Settings")
        compose.onNodeWithText("Google").performClick()
        compose.waitUntil(5000) { runBlocking { vm.prefs.upstream.first() } == UserPrefs.Upstream.GOOGLE }
        // Each preset upstream maps to fixed servers, and the custom text is ignored for presets.
        assertArrayEquals(arrayOf("8.8.8.8", "8.8.4.4"), UserPrefs.serversFor(vm.prefs.upstreamSync(), ""))
        compose.onNodeWithText("Custom").performScrollTo().performClick()
        waitFor("DNS servers, comma separated")
        compose.onNodeWithText("DNS servers, comma separated").performTextInput("127.0.0.1, ,127.0.0.2")
        compose.waitUntil(5000) { vm.prefs.customDnsSync() == "127.0.0.1, ,127.0.0.2" }
        // The custom text is split on commas, trimmed, and blank entries are dropped.
        assertArrayEquals(arrayOf("127.0.0.1", "127.0.0.2"), UserPrefs.serversFor(vm.prefs.upstreamSync(), vm.prefs.customDnsSync()))
        // When no entries are left, it falls back to a single default server.
        assertArrayEquals("empty custom falls back", arrayOf("1.1.1.1"), UserPrefs.serversFor(UserPrefs.Upstream.CUSTOM, " , "))
    }

    @Test fun homeShowsTheAdBanner() {
        // Scrolls until the "Live activity" section is shown, so the banner near it is composed
        // and laid out.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Live activity"))
        compose.waitForIdle()
        // Depth-first search of the view tree that returns the first AdView found.
        fun find(v: View): AdView? = v as? AdView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val banner = find(compose.activity.window.decorView)!!
        // Once loaded, the banner holds a TextView reading "Ad", and it must have been given a
        // non-empty ad unit id.
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)
        assertFalse(banner.adUnitId.isEmpty())
    }
}
