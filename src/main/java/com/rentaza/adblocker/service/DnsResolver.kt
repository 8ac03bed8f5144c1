/*
 * Forwards raw DNS queries to upstream servers over plain UDP. Each query runs as a task on a
 * four-thread pool, which races all upstreams at once and passes the first reply to onAnswer.
 * onError runs when no reply arrives in time or the task throws. Every upstream socket goes
 * through protect before it connects.
 */
package com.rentaza.adblocker.service

import android.net.VpnService
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DnsResolver(
    private val upstream: Array<String>,
    private val onAnswer: (answer: ByteArray) -> Unit,
    private val protect: (DatagramSocket) -> Unit   // bypass VPN so upstream query isn't looped
) {
    /**
     * At most four queries resolve at once; others wait in the pool queue. Daemon threads don't
     * keep the process alive.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "dns-resolver").apply { isDaemon = true }
    }

    // Simple answer cache
    private val cache = ConcurrentHashMap<Int, ByteArray>()
    private val cacheKeys = ConcurrentLinkedQueue<Int>()

    fun resolve(query: ByteArray, onError: (() -> Unit)? = null) {
        // The transaction id is read big-endian from the first two bytes and used only in logs;
        // bytes 0x12, 0x34 give 0x1234. A query shorter than two bytes throws here, in the
        // caller's thread.
        val txid = ((query[0].toInt() and 0xFF) shl 8) or (query[1].toInt() and 0xFF)
        pool.submit {
            try {
                // Blocks this pool thread for up to about 900 ms.
                val answer = doResolve(query)
                if (answer != null) {
                    Log.i("DnsResolver", "ANSWER txid=0x${txid.toString(16)} len=${answer.size}")
                    onAnswer(answer)
                } else {
                    Log.w("DnsResolver", "NO_ANSWER txid=0x${txid.toString(16)} (both upstreams failed)")
                    onError?.invoke()
                }
            } catch (e: Exception) {
                Log.w("DnsResolver", "resolve failed txid=0x${txid.toString(16)}: ${e.message}")
                onError?.invoke()
            }
        }
    }

    /**
     * Starts one extra thread per upstream, outside the pool; the losers keep running until their
     * own socket timeout.
     */
    private fun doResolve(query: ByteArray): ByteArray? {
        // Try each upstream concurrently, first answer wins
        val result = ConcurrentLinkedQueue<ByteArray>()
        val latch = CountDownLatch(1)

        val threads = upstream.map { ip ->
            Thread {
                try {
                    // Plain UDP DNS query
                    DatagramSocket().use { sock ->
                        protect(sock)                 // bypass VPN
                        // The 800 ms receive timeout ends each racing thread before the 900 ms
                        // wait below runs out.
                        sock.soTimeout = 800
                        sock.connect(InetSocketAddress(ip, 53))
                        sock.send(DatagramPacket(query, query.size))
                        // A reply longer than 4096 bytes is truncated to the buffer size.
                        val buf = ByteArray(4096)
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        if (pkt.length > 0) {
                            // copyOf trims the buffer to the bytes actually received.
                            result.add(buf.copyOf(pkt.length))
                            latch.countDown()
                        }
                    }
                } catch (_: Exception) {}
            }.apply { isDaemon = true; start() }
        }

        // Returns after the first reply or 900 ms; poll gives null if no upstream has answered,
        // and later replies are dropped.
        latch.await(900, TimeUnit.MILLISECONDS)
        return result.poll()
    }

    /**
     * shutdownNow discards queued queries and interrupts running ones, so their callbacks may
     * never run.
     */
    fun shutdown() { try { pool.shutdownNow() } catch (_: Exception) {} }

    companion object {
        /** Keeps the socket's traffic outside the VPN. */
        fun protectSocket(vpn: VpnService, s: DatagramSocket) = vpn.protect(s)
    }
}
