package com.rentaza.adblocker.data

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.rentaza.adblocker.data.db.BypassApp
import com.rentaza.adblocker.service.DnsResolver
import com.rentaza.adblocker.testing.LocalDns
import com.rentaza.adblocker.testing.Packets
import com.rentaza.adblocker.testing.injected
import com.rentaza.adblocker.util.DnsUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5's rules, job 16's caller-level calls and DnsUtil's parsing, on the app's own Hilt graph. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val graph = injected()
    private val userData = UserDataRepository(graph.db)

    @Test fun ruleEngineWaitsForBlocklistThenAllowsFirst() = runBlocking {
        val gate = CountDownLatch(1)
        val held = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun getAssets(): AssetManager { gate.await(); return super.getAssets() }
        }
        val engine = RuleEngine(BlocklistRepository(held), graph.db)
        userData.addBlock("User.Example")
        userData.addAllow("www.doubleclick.net")
        val list = userData.addCustomList("mine", "http://127.0.0.1/list", listOf("custom.example"))
        engine.refresh()
        assertFalse("nothing blocked before the blocklist is ready", engine.isBlocked("user.example"))

        gate.countDown()
        engine.ready.first { it }
        assertTrue(engine.isBlocked("WWW.User.Example"))
        assertTrue(engine.isBlocked("custom.example"))
        assertTrue(engine.isBlocked("googleadservices.com"))
        assertFalse("allow list first", engine.isBlocked("doubleclick.net"))
        assertFalse(engine.isBlocked("example.org"))
        userData.setListEnabled(list, false)
        engine.refresh()
        assertFalse(engine.isBlocked("custom.example"))
    }

    @Test fun bypassAppsAreSortedReplacedNormalisedAndRemoved() = runBlocking {
        userData.addBypass(BypassApp("com.b", "Beta"))
        userData.addBypass(BypassApp("com.a", "Alpha"))
        userData.addBypass(BypassApp("com.b", "Bravo"))
        userData.addBypass(BypassApp("WWW.Example.App", "Zed"))
        assertEquals(listOf("Alpha", "Bravo", "Zed"), userData.bypassApps().first().map { it.appName })
        assertEquals(setOf("com.a", "com.b", "example.app"), userData.bypassSet())
        userData.removeBypass(BypassApp("com.a"))
        assertEquals(setOf("com.b", "example.app"), userData.bypassSet())
    }

    @Test fun userPrefsSwitchesDefaultAndPersist() = runBlocking {
        val prefs = graph.userPrefs
        assertFalse(prefs.autostart.first())
        assertFalse(prefs.pauseOnTrustedWifi.first())
        assertTrue(prefs.notifyCount.first())
        prefs.setAutostart(true); prefs.setPauseOnTrustedWifi(true); prefs.setNotifyCount(false)
        assertTrue(prefs.autostart.first())
        assertTrue(prefs.pauseOnTrustedWifi.first())
        assertFalse(prefs.notifyCount.first())
    }

    @Test fun dnsResolverAnswersFromFirstUpstreamOrReportsError() {
        LocalDns.start()
        fun resolve(vararg upstream: String): ByteArray? {
            val done = CountDownLatch(1)
            var answer: ByteArray? = null
            DnsResolver(arrayOf(*upstream), { answer = it; done.countDown() }, {}).resolve(Packets.dnsQuery(LocalDns.ALLOWED)) { done.countDown() }
            assertTrue(done.await(5, TimeUnit.SECONDS))
            return answer
        }
        val answer = resolve("127.0.0.2", LocalDns.SERVER)!!
        assertArrayEquals(byteArrayOf(10, 1, 2, 3), answer.copyOfRange(answer.size - 4, answer.size))
        assertNull(resolve("127.0.0.2"))
    }

    @Test fun dnsUtilParsesNamesAndRejectsMalformedQueries() {
        val q = Packets.dnsQuery("ads.example.com")
        assertEquals("ads.example.com" to q.size, DnsUtil.readQuery(q))
        // A compressed name: the question points on to "example.com" stored after it.
        val compressed = q.copyOf(12) + byteArrayOf(3) + "ads".toByteArray() + byteArrayOf(0xC0.toByte(), 22, 0, 1, 0, 1) +
            byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0)
        assertEquals("ads.example.com" to 22, DnsUtil.readQuery(compressed))
        val loop = q.copyOf(12) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1)
        assertNull("pointer loop", DnsUtil.readQuery(loop))
        assertNull("label past the end", DnsUtil.readQuery(q.copyOf(20)))
        assertNull("no QTYPE/QCLASS", DnsUtil.readQuery(q.copyOf(q.size - 2)))
        assertNull("too short", DnsUtil.readQuery(q.copyOf(14)))

        val nx = DnsUtil.buildNxdomain(q)
        assertEquals(0x81, nx[2].toInt() and 0xFF); assertEquals(0x03, nx[3].toInt())
        assertArrayEquals(q.copyOfRange(12, q.size), nx.copyOfRange(12, nx.size))
        val sf = DnsUtil.buildServfail(q)
        assertEquals(0x83, sf[2].toInt() and 0xFF); assertEquals(0x02, sf[3].toInt())
        assertTrue(DnsUtil.isResponse(nx))
        assertFalse(DnsUtil.isResponse(q))
        val broken = q.copyOf(14)
        assertArrayEquals("unparseable query comes back unchanged", broken, DnsUtil.buildNxdomain(broken))
    }
}
