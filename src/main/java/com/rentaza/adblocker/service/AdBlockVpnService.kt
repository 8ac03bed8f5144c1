/*
 * Runs the ad-blocking local VPN as a foreground service. A start intent establishes a tunnel that
 * routes only the fake DNS address, then hands its descriptor to a DnsVpnWorker that filters
 * queries through the rule engine and sends the rest to upstream servers. A stop intent, a failed
 * start and destruction all lead to stopVpn, which tears everything down in reverse. The worker
 * and tunnel fields are the shared state: a non-null worker means the VPN is up.
 */
package com.rentaza.adblocker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import com.rentaza.adblocker.R
import com.rentaza.adblocker.data.BlocklistRepository
import com.rentaza.adblocker.data.RuleEngine
import com.rentaza.adblocker.data.StatsRepository
import com.rentaza.adblocker.data.UserPrefs
import com.rentaza.adblocker.data.db.AppDatabase
import com.rentaza.adblocker.ui.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

@AndroidEntryPoint(VpnService::class)
class AdBlockVpnService : Hilt_AdBlockVpnService() {

    @Inject lateinit var ruleEngine: RuleEngine
    @Inject lateinit var stats: StatsRepository
    @Inject lateinit var blocklist: BlocklistRepository
    @Inject lateinit var db: AppDatabase
    @Inject lateinit var userPrefs: UserPrefs

    private var worker: DnsVpnWorker? = null
    private var tunnel: ParcelFileDescriptor? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sampler: Timer? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * When the system restarts a sticky service it passes a null intent, and a null action falls
     * into the else branch, so the VPN comes back up.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            when (intent?.action) {
                ACTION_STOP -> { stopVpn(); START_NOT_STICKY }
                else -> { startVpn(); START_STICKY }
            }
        } catch (e: Exception) {
            android.util.Log.e("AdBlockVpnService", "start failed", e)
            showError("Start failed: ${e.message}")
            // Cleans up whatever the failed start had already set up; stopVpn tolerates fields
            // that are still null.
            stopVpn()
            START_NOT_STICKY
        }
    }

    private fun startVpn() {
        // A repeated start intent while running would otherwise create a second tunnel and worker.
        if (worker != null) return

        val builder = Builder()
            .setSession("NetShield")
            .addAddress(TUN_ADDRESS, 24)
            .addRoute(TUN_DNS, 32)      // exactly one DNS host
            .addDnsServer(TUN_DNS)
            .setMtu(1500)
            // Scope the VPN to IPv4: IPv6 traffic bypasses it instead of being blocked.
            .allowFamily(OsConstants.AF_INET6)

        // On an exception the worker stays null and nothing has been started, so stopping is
        // enough.
        val tun = try {
            builder.establish()
        } catch (e: Exception) {
            android.util.Log.e("AdBlockVpn", "establish failed: ${e.message}")
            showError("VPN establish() failed: ${e.message}")
            stopSelf()
            return
        }

        // establish() also returns null when the app is not, or no longer, prepared for VPN use.
        if (tun == null) {
            showError("VPN establish() returned null — another VPN may be active")
            stopSelf()
            return
        }
        // Stored before the later steps so that stopVpn can close it if any of them throws.
        tunnel = tun

        startForegroundSafe(buildNotification())
        stats.setRunning(true)
        startSampler()

        // Upstream servers for the user's chosen provider or custom list;
        // falls back to UPSTREAM_DNS if they can't be read.
        val upstreams = runCatching {
            // Any failure while reading the preferences, not just a missing value, selects the
            // fallback list.
            UserPrefs.serversFor(userPrefs.upstreamSync(), userPrefs.customDnsSync())
        }.getOrElse { UPSTREAM_DNS }

        // protect is passed through so the worker's upstream sockets can be excluded from the
        // tunnel.
        worker = DnsVpnWorker(
            vpn = this,
            pfd = tun,
            ruleEngine = ruleEngine,
            stats = stats,
            queryLog = db.queryLogDao(),
            upstreams = upstreams,
            protect = { socket -> protect(socket) }
        ).also { it.start() }
    }

    /** Samples the queries/sec bucket each second so the live rate computes. */
    private fun startSampler() {
        // Daemon timer: the first sample comes after 1000 ms, then one every 1000 ms at a fixed
        // rate.
        sampler = Timer("query-rate-sampler", true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() { stats.sampleThroughput() }
            }, 1000, 1000)
        }
    }

    private fun stopVpn() {
        // The sampler is cancelled first so no sample runs while the worker is stopping.
        sampler?.cancel(); sampler = null
        worker?.stop()
        worker = null
        // Closed here as well, for a start that failed after establish() before any worker owned it.
        runCatching { tunnel?.close() }
        tunnel = null
        stats.setRunning(false)

        // Prune query log in background
        val dao = db.queryLogDao()
        // prune suspends, so runBlocking runs it on this plain thread instead of blocking the
        // caller; any failure is ignored.
        kotlin.concurrent.thread(name = "querylog-prune") {
            runCatching { kotlinx.coroutines.runBlocking { dao.prune(10_000) } }
        }

        // stopSelf leads to onDestroy, which calls stopVpn again; the null fields make most steps
        // no-ops there, but another prune thread is started.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** API 34+: declare the specialUse foreground service type. */
    private fun startForegroundSafe(notification: Notification) {
        // On API 34+, the type passed must match the one declared for the service; the fixed id 1
        // means a later call replaces the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(1, notification)
        }
    }

    override fun onDestroy() { stopVpn(); super.onDestroy() }

    /**
     * Posts to the main looper because a Toast needs a looper thread, whatever thread calls this.
     */
    private fun showError(msg: String) {
        mainHandler.post {
            android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+, so nothing is created below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "NetShield VPN", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; request code 0 with
        // UPDATE_CURRENT reuses one intent.
        val pi = android.app.PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("NetShield active")
            .setContentText("Blocking ads via local VPN")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentIntent(pi)
            .build()
    }

    companion object {
        /**
         * onStartCommand never checks this value: any action other than ACTION_STOP, including
         * none, starts the VPN.
         */
        const val ACTION_START = "com.rentaza.adblocker.START"
        const val ACTION_STOP  = "com.rentaza.adblocker.STOP"
        const val CHANNEL_ID   = "adblocker_channel"

        // Fake DNS network
        const val TUN_ADDRESS = "10.0.0.2"
        /**
         * The tunnel's /24 address range holds this address, so it is reachable through the tunnel
         * as the DNS server.
         */
        const val TUN_DNS     = "10.0.0.1"
        const val TUN_DNS_V6  = "fd00:1:1:1::1"  // not advertised (IPv4-only VPN)

        // Fallback upstream DNS, used when the configured servers can't be read.
        val UPSTREAM_DNS = arrayOf("1.1.1.1", "8.8.8.8")
    }
}
