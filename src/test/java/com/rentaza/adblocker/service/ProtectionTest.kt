/*
 * Drives the VPN protection flow end to end under Robolectric, from the button on MainActivity
 * through the consent screen to AdBlockVpnService and its packet worker. The start helper brings
 * up the local DNS server and picks it as a custom upstream. ServiceHost.deliver then hands every
 * queued service intent to one service instance, so each start or stop click needs a deliver call
 * afterwards. Packets are written into and read out of the shared TunDevice, and tunnel setup is
 * checked through the lists that TunDevice records. Totals and running state are read from the
 * view model, and the query log is read from the service's Room database.
 */
package com.rentaza.adblocker.service

import android.app.AlertDialog
import android.os.Looper
import android.system.OsConstants
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.rentaza.adblocker.R
import com.rentaza.adblocker.data.UserPrefs
import com.rentaza.adblocker.testing.LocalDns
import com.rentaza.adblocker.testing.Packets
import com.rentaza.adblocker.testing.ServiceHost
import com.rentaza.adblocker.ui.MainActivity
import com.rentaza.adblocker.ui.MainViewModel
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tun.TunDevice

/** Jobs 2 to 4: the protection button, the service and the worker as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    /**
     * The rule launches MainActivity for every test, so each test begins with a new activity and
     * view model.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so the view model is fetched from the activity that is
     * live when the getter is read.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * TunDevice is a shared object, so its availability and recorded tunnel settings are reset
     * before each test; without this, one test's addresses would make the next test's
     * single-tunnel checks fail.
     */
    @Before fun device() {
        TunDevice.available = true
        listOf(TunDevice.addresses, TunDevice.routes, TunDevice.dnsServers, TunDevice.bypassFamilies).forEach { it.clear() }
    }

    /**
     * Order matters: the upstream must be stored before the click so the service reads it when it
     * starts, and the rule engine must be ready before the button is pressed. The click only
     * queues the consent request and the service intent; consent and deliver then run them.
     */
    private fun start(upstream: String = LocalDns.SERVER): AdBlockVpnService {
        LocalDns.start()
        runBlocking { vm.prefs.setUpstream(UserPrefs.Upstream.CUSTOM); vm.prefs.setCustomDns(upstream) }
        compose.waitUntil(5000) { vm.ruleEngine.ready.value }
        compose.onNodeWithText("Start Protection").performClick()
        ServiceHost.consent(compose.activity)
        ServiceHost.deliver()
        return ServiceHost.service!!
    }

    /**
     * Writes one packet into the tunnel and returns the first packet the service writes back, or
     * null if none comes.
     */
    private fun query(packet: ByteArray): ByteArray? { TunDevice.send(packet); return TunDevice.receive() }

    /**
     * Fetches up to 20_000 rows so that counts above the 10_000 the stop test expects are still
     * seen.
     */
    private fun logSize() = runBlocking { ServiceHost.service!!.db.queryLogDao().recent(20_000).first().size }

    @Test fun startEstablishesTunnelShowsNotificationAndUsesChosenUpstream() {
        val service = start()
        assertEquals(listOf("10.0.0.2/24"), TunDevice.addresses)
        assertEquals(listOf("10.0.0.1/32"), TunDevice.routes)
        assertEquals(listOf("10.0.0.1"), TunDevice.dnsServers)
        assertEquals("IPv6 bypasses the IPv4-only tunnel", listOf(OsConstants.AF_INET6), TunDevice.bypassFamilies)
        assertEquals(R.drawable.ic_notify, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        assertTrue(vm.stats.running.value)
        compose.onNodeWithText("Stop Protection").assertExists()
        val answer = Packets.dns(query(Packets.udp4(Packets.dnsQuery(LocalDns.ALLOWED)))!!)
        assertEquals(0, Packets.rcode(answer))
        assertArrayEquals(byteArrayOf(10, 1, 2, 3), answer.copyOfRange(answer.size - 4, answer.size))

        compose.activity.requestStartVpn() // a second start while running
        ServiceHost.deliver()
        // A second start intent must not call establish again, so the address list stays at one
        // entry.
        assertEquals("no second tunnel", 1, TunDevice.addresses.size)
    }

    @Test fun startWithoutTunnelTellsUserAndKeepsNothingRunning() {
        TunDevice.available = false
        val service = start()
        // Runs the main looper so that the toast posted by the service is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("VPN establish() returned null — another VPN may be active", ShadowToast.getTextOfLatestToast())
        assertFalse(vm.stats.running.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test fun stopShowsInterstitialStopsWorkerKeepsTotalsAndPrunesLog() {
        val service = start()
        query(Packets.udp4(Packets.dnsQuery("doubleclick.net")))
        compose.waitUntil(3000) { logSize() == 1 }
        // Inserts 10_005 old rows with times 1 to 10_005, so the log holds 10_006 rows in all
        // before the stop.
        service.db.openHelper.writableDatabase.execSQL(
            "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < ?) " +
                "INSERT INTO query_log(domain, blocked, time) SELECT 'old.example', 1, x FROM n",
            arrayOf<Any>(10_005),
        )
        compose.onNodeWithText("Stop Protection").performClick()
        // Stopping first shows the interstitial, whose dialog message is "Ad".
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        // Runs the stop intent that the click queued.
        ServiceHost.deliver()
        assertFalse(vm.stats.running.value)
        // The recent activity list is cleared, while the blocked total keeps its single count from
        // before the stop.
        assertTrue(vm.stats.recent.value.isEmpty())
        assertEquals(1L, vm.stats.blocked.value)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        // After the stop the log is cut from 10_006 rows to exactly 10_000.
        compose.waitUntil(5000) { logSize() == 10_000 }
        // With the worker stopped, nothing reads the tunnel, so no reply comes back.
        assertNull("worker stopped", query(Packets.udp4(Packets.dnsQuery("doubleclick.net"))))
        compose.onNodeWithText("Start Protection").assertExists()
    }

    @Test fun blockedNamesGetNxdomainOthersTheUpstreamAnswerAndDotProbesRst() {
        start()
        val q4 = Packets.dnsQuery("www.DoubleClick.net")
        val r4 = query(Packets.udp4(q4))!!
        // The reply must have a valid IPv4 header checksum, and a valid UDP checksum if it sets
        // one. It must come from the DNS address and go back to source port 40000, with the
        // addresses and ports swapped.
        assertTrue(Packets.checksumsValid(r4))
        assertArrayEquals(Packets.DNS_V4, r4.copyOfRange(12, 16))
        assertEquals(40000, Packets.port(Packets.transport(r4), 2))
        val d4 = Packets.dns(r4)
        assertEquals(3, Packets.rcode(d4))
        // Everything after the 12-byte DNS header, meaning the question section, must match the
        // query byte for byte.
        assertArrayEquals("question echoed", q4.copyOfRange(12, q4.size), d4.copyOfRange(12, d4.size))

        // Hop-by-hop then destination options before UDP.
        val ext = byteArrayOf(60, 0, 1, 4, 0, 0, 0, 0) + byteArrayOf(17, 1) + ByteArray(14)
        // Next-header 0 starts a chain of hop-by-hop options (8 bytes, pointing to 60), then
        // destination options (16 bytes, pointing to 17 for UDP). The service must walk both to
        // find the DNS query.
        val r6 = query(Packets.udp6(Packets.dnsQuery("googleadservices.com"), firstHeader = 0, extension = ext))!!
        assertEquals(6, Packets.version(r6))
        assertTrue(Packets.checksumsValid(r6))
        assertEquals(3, Packets.rcode(Packets.dns(r6)))

        assertEquals(0, Packets.rcode(Packets.dns(query(Packets.udp6(Packets.dnsQuery(LocalDns.ALLOWED)))!!)))

        // A TCP SYN to port 853 on either IP version must get a RST+ACK (flags 0x14) from port 853
        // back to port 40000.
        for (syn in listOf(Packets.tcpSyn4(), Packets.tcpSyn6())) {
            val rst = query(syn)!!
            val t = Packets.transport(rst)
            assertEquals(6, Packets.proto(rst))
            assertTrue(Packets.checksumsValid(rst))
            assertEquals(853, Packets.port(t, 0))
            assertEquals(40000, Packets.port(t, 2))
            assertEquals(0x14, t[13].toInt())
            // Reads the low 16 bits of the acknowledgement number at transport offset 10: the
            // SYN's sequence 1000 plus 1.
            assertEquals(1001, Packets.port(t, 10)) // ack = seq + 1
        }
        // UDP to port 80 is neither DNS nor a DoT probe, so the service sends nothing back within
        // the wait passed to receive.
        assertNull("other traffic dropped", TunDevice.run { send(Packets.udp4(ByteArray(20), dstPort = 80)); receive(300) })

        // The two blocked names count as blocked and the one upstream answer counts as allowed.
        // The SYN probes and the dropped packet count as neither.
        assertEquals(2L, vm.stats.blocked.value)
        assertEquals(1L, vm.stats.allowed.value)
        compose.waitUntil(3000) { logSize() == 3 }
    }

    @Test fun everyUpstreamFailingGivesServfailWithoutStallingOtherQueries() {
        DatagramSocket(InetSocketAddress("127.0.0.2", 53)).use { // a server that never answers
            start(upstream = "127.0.0.2, 127.0.0.3")
            TunDevice.send(Packets.udp4(Packets.dnsQuery(LocalDns.ALLOWED)))
            // The blocked query is sent while the allowed one is still waiting on the upstreams,
            // and it must still be answered first.
            val other = query(Packets.udp4(Packets.dnsQuery("doubleclick.net")))
            assertEquals("answered while the upstream is silent", 3, Packets.rcode(Packets.dns(other!!)))
            val reply = TunDevice.receive(8000)!!
            // Once every upstream has failed, the waiting query gets rcode 2 (SERVFAIL).
            assertEquals(2, Packets.rcode(Packets.dns(reply)))
            assertTrue(Packets.checksumsValid(reply))
        }
    }
}
