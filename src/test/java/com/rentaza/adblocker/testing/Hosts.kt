package com.rentaza.adblocker.testing

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.rentaza.adblocker.service.AdBlockVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Debian's dnsmasq on 127.0.0.1:53 as the upstream DNS server, started once per test JVM. */
object LocalDns {
    const val SERVER = "127.0.0.1"
    const val ALLOWED = "allowed.test"
    const val ALLOWED_ADDRESS = "10.1.2.3"
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process != null) return
        process = ProcessBuilder(
            "dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts", "--user=root", "--pid-file",
            "--listen-address=$SERVER", "--bind-interfaces", "--port=53", "--address=/$ALLOWED/$ALLOWED_ADDRESS",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(50) { if (answers()) return; Thread.sleep(100) }
        error("dnsmasq did not answer on $SERVER:53")
    }

    private fun answers(): Boolean = runCatching {
        DatagramSocket().use { s ->
            s.soTimeout = 200
            s.connect(InetSocketAddress(SERVER, 53))
            val q = Packets.dnsQuery(ALLOWED)
            s.send(DatagramPacket(q, q.size))
            s.receive(DatagramPacket(ByteArray(512), 512))
        }
    }.isSuccess
}

/** The app's singletons as Hilt injects them, taken from a created (not started) service. */
fun injected(): AdBlockVpnService = Robolectric.buildService(AdBlockVpnService::class.java).create().get()

/** Plays the OS for AdBlockVpnService: runs each start the app asked for, on one service instance. */
object ServiceHost {
    private var controller: ServiceController<AdBlockVpnService>? = null
    /** The service last created, kept after the OS destroyed it. */
    var service: AdBlockVpnService? = null
        private set

    /** The user agrees on the VPN consent screen that VpnService.prepare asked for. */
    fun consent(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    fun deliver() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (controller?.get()?.application !== app) controller = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val c = controller ?: Robolectric.buildService(AdBlockVpnService::class.java, intent).create().also { controller = it; service = it.get() }
            c.withIntent(intent).startCommand(0, 1)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); controller = null }
        }
    }
}
