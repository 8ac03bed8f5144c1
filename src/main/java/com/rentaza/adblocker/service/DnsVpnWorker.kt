/*
 * Runs a user-space DNS filter on the VPN's TUN descriptor: one thread reads raw IP packets,
 * parses IPv4 or IPv6 headers, and keeps only UDP queries to port 53 plus TCP packets to port 853.
 * Each query's domain is checked against RuleEngine, logged to QueryLogDao and counted in
 * StatsRepository. A blocked domain gets an NXDOMAIN answer at once; an allowed one is forwarded
 * to the upstream servers on a pool thread. Every answer is wrapped in a hand-built IP/UDP packet
 * with addresses and ports swapped and written back to the same descriptor. start() must come
 * before stop(), and stop() closes the shared descriptor.
 */
package com.rentaza.adblocker.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.rentaza.adblocker.data.RuleEngine
import com.rentaza.adblocker.data.StatsRepository
import com.rentaza.adblocker.data.db.QueryLogDao
import com.rentaza.adblocker.data.db.QueryLogEntry
import com.rentaza.adblocker.util.DnsUtil
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/** 最小 TUN UDP/DNS 转发器（VpnService 用户态 NAT）。 */
class DnsVpnWorker(
    private val vpn: VpnService,
    private val pfd: ParcelFileDescriptor,
    private val ruleEngine: RuleEngine,
    private val stats: StatsRepository,
    private val queryLog: QueryLogDao,
    private val upstreams: Array<String>,
    private val protect: (DatagramSocket) -> Unit,
) {
    /**
     * Volatile so that the loop thread sees the false written by stop() on another thread.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * Cached pool: each concurrent upstream lookup may get its own thread. The threads are daemon
     * threads, so they never keep the process alive.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "dns-resolve").apply { isDaemon = true } }

    /**
     * The running guard keeps a second call from starting a second reader on the same descriptor.
     */
    fun start() {
        if (running) return
        running = true
        thread = Thread(::runLoop, "dns-vpn").also { it.start() }
    }

    /**
     * Sets the flag first so the loop will not retry after its read fails.
     */
    fun stop() {
        running = false
        try { thread?.interrupt() } catch (_: Exception) {}
        // Closing the descriptor makes the pending read in runLoop fail, and the outer catch turns
        // that into a quiet exit.
        try { pfd.close() } catch (_: Exception) {}
        pool.shutdownNow()
    }

    /**
     * Reader and writer streams share one descriptor. Replies are written from this thread for
     * blocked queries and from pool threads for forwarded ones.
     */
    private fun runLoop() {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val buf = ByteArray(65535)
        try {
            while (running) {
                val n = input.read(buf)
                // A zero or negative count is skipped rather than treated as end of stream; the
                // loop ends only through running or an exception.
                if (n <= 0) continue
                // The copy is needed because buf is reused by the next read while a pool task may
                // still hold the packet.
                val packet = buf.copyOf(n)
                try {
                    handle(packet, output)
                } catch (e: Exception) {
                    Log.w(TAG, "handle: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // 正常停止、非阻塞 read 抛错等，安静退出
        } finally {
            Log.i(TAG, "loop ended")
        }
    }

    /**
     * Sorts one packet: TCP to 853 gets a reset, UDP to 53 is filtered, and everything else is
     * dropped with no reply.
     */
    private fun handle(p: ByteArray, output: FileOutputStream) {
        // 40 bytes is the fixed IPv6 header, and IPv4 packets shorter than this are dropped too.
        if (p.size < 40) return
        // The high nibble of the first byte: 0x45 gives version 4, 0x60 gives version 6.
        val version = (p[0].toInt() ushr 4) and 0xF
        val parsed = when (version) {
            4 -> parseV4(p)
            6 -> parseV6(p)
            else -> null
        } ?: return
        // TCP 853 = DoT：回发 RST，让 Android 快速回退到明文 DNS
        if (parsed.proto == 6) {
            // Only port 853 is answered. Any other TCP packet falls through to the return and gets
            // no reply.
            if (parsed.dstPort == 853) {
                Log.i(TAG, "DoT probe -> RST (fallback to plain DNS)")
                write(output, buildTcpRst(parsed, p))
            }
            return
        }
        // 17 is UDP. Only packets to port 53 go on.
        if (parsed.proto != 17 || parsed.dstPort != 53) return
        val dnsQuery = p.copyOfRange(parsed.payloadOff, p.size)
        // Packets that already carry a response are not answered again.
        if (DnsUtil.isResponse(dnsQuery)) return
        val (domain, _) = DnsUtil.readQuery(dnsQuery) ?: return
        val blocked = ruleEngine.isBlocked(domain)
        Log.i(TAG, "DNS ${if (blocked) "BLOCK" else "ALLOW"} $domain")
        val entry = QueryLogEntry(domain = domain.lowercase(), blocked = blocked)
        // The suspend insert runs via runBlocking on a throwaway thread, so database work never
        // delays the read loop. runCatching drops any failure.
        Thread({ runCatching { runBlocking { queryLog.insert(entry) } } }, "qlog").start()
        stats.recordQuery(domain, blocked)
        if (blocked) {
            // Blocked answers are built and written on the loop thread without touching the
            // network.
            write(output, buildReply(parsed, p, DnsUtil.buildNxdomain(dnsQuery)))
        } else {
            // The upstream lookup runs on the pool, so a slow upstream never stalls later packets.
            pool.execute { resolveUpstream(dnsQuery, parsed, p, output) }
        }
    }

    /**
     * payloadOff is the IP header length plus 8. For UDP that is where the DNS message starts. For
     * TCP it only lets the RST builders recover the IP header length.
     */
    private data class Parsed(
        val version: Int,
        val proto: Int,
        val payloadOff: Int,
        val srcPort: Int,
        val dstPort: Int,
    )

    /**
     * Returns null when the header length is invalid or the packet cannot hold the 8 bytes after
     * it.
     */
    private fun parseV4(p: ByteArray): Parsed? {
        /**
         * Low nibble counts 32-bit words: 5 gives 20 bytes, and 15 gives the maximum of 60.
         */
        val ihl = (p[0].toInt() and 0xF) * 4
        if (ihl < 20 || p.size < ihl + 8) return null
        val proto = p[9].toInt() and 0xFF
        val srcPort = ((p[ihl].toInt() and 0xFF) shl 8) or (p[ihl + 1].toInt() and 0xFF)
        val dstPort = ((p[ihl + 2].toInt() and 0xFF) shl 8) or (p[ihl + 3].toInt() and 0xFF)
        /**
         * With no options, payloadOff is 20 + 8 = 28.
         */
        return Parsed(4, proto, ihl + 8, srcPort, dstPort)
    }

    /**
     * Walks the extension header chain to find the transport header. proto in the result is the
     * last next-header value reached.
     */
    private fun parseV6(p: ByteArray): Parsed? {
        if (p.size < 48) return null
        // Byte 6 of the fixed header names the first header after it. Chained headers start at
        // offset 40.
        var nextHeader = p[6].toInt() and 0xFF
        var off = 40
        while (nextHeader == 0 /*Hop-by-Hop*/ || nextHeader == 43 /*Routing*/ || nextHeader == 44 /*Fragment*/ ||
            nextHeader == 51 /*AH*/ || nextHeader == 60 /*DestOpt*/ || nextHeader == 135 /*Mobility*/) {
            if (p.size < off + 2) return null
            // The fragment header is always 8 bytes. The others use (length byte + 1) * 8, so a
            // length byte of 0 gives 8 and 2 gives 24.
            val hdrLen = if (nextHeader == 44) 8 else ((p[off + 1].toInt() and 0xFF) + 1) * 8
            nextHeader = p[off].toInt() and 0xFF
            off += hdrLen
        }
        if (p.size < off + 8) return null
        val srcPort = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)
        val dstPort = ((p[off + 2].toInt() and 0xFF) shl 8) or (p[off + 3].toInt() and 0xFF)
        // off is past all extension headers, so ports and payloadOff are correct even when the
        // chain is long.
        return Parsed(6, nextHeader, off + 8, srcPort, dstPort)
    }

    /**
     * Always tries to write some reply: the first non-empty upstream answer, or SERVFAIL when
     * every upstream fails or the socket setup itself throws.
     */
    private fun resolveUpstream(query: ByteArray, req: Parsed, reqPacket: ByteArray, output: FileOutputStream) {
        try {
            val socket = DatagramSocket()
            val protectResult = protect(socket)
            Log.i(TAG, "resolve: protected=$protectResult upstreams=${upstreams.contentToString()}")
            // The timeout applies to each receive, so two silent upstreams can delay the SERVFAIL
            // by about 10 seconds.
            socket.soTimeout = 5000
            var answer: ByteArray? = null
            // Upstreams are tried in array order on one socket. A failure is logged and the next
            // one is tried.
            for (upstream in upstreams) {
                try {
                    Log.i(TAG, "resolve: connecting $upstream")
                    socket.connect(InetSocketAddress(upstream, 53))
                    socket.send(DatagramPacket(query, query.size))
                    val ansBuf = ByteArray(4096)
                    val ansPacket = DatagramPacket(ansBuf, ansBuf.size)
                    socket.receive(ansPacket)
                    Log.i(TAG, "resolve: got answer from $upstream len=${ansPacket.length}")
                    // An empty datagram is not accepted as an answer, so the next upstream is
                    // tried.
                    if (ansPacket.length > 0) {
                        answer = ansBuf.copyOf(ansPacket.length)
                        break
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "upstream $upstream failed: ${e.message}")
                }
            }
            socket.close()
            Log.i(TAG, "resolve: writing reply len=${answer?.size ?: -1}")
            // The answer bytes are passed on unchanged, so the upstream's transaction ID reaches
            // the client.
            write(output, buildReply(req, reqPacket, answer ?: DnsUtil.buildServfail(query)))
        } catch (e: Exception) {
            Log.w(TAG, "resolve error: ${e.message}")
            // Second attempt at a SERVFAIL. Any error from it is ignored.
            try { write(output, buildReply(req, reqPacket, DnsUtil.buildServfail(query))) } catch (_: Exception) {}
        }
    }

    /**
     * Picks the builder by the request's IP version, so a reply always uses the same family as its
     * query.
     */
    private fun buildReply(req: Parsed, reqPacket: ByteArray, payload: ByteArray): ByteArray =
        if (req.version == 4) buildV4Reply(req, reqPacket, payload) else buildV6Reply(req, reqPacket, payload)

    /**
     * Reuses the request's IPv4 header, options included, and changes only the addresses, the
     * total length and the checksum.
     */
    private fun buildV4Reply(req: Parsed, reqPacket: ByteArray, payload: ByteArray): ByteArray {
        val ipHdrLen = req.payloadOff - 8
        // Example: a 45-byte answer with a 20-byte header gives udpLen 53 and totalLen 73.
        val udpLen = 8 + payload.size
        val totalLen = ipHdrLen + udpLen
        val out = ByteArray(totalLen)
        System.arraycopy(reqPacket, 0, out, 0, ipHdrLen)
        // swap addresses
        System.arraycopy(reqPacket, 16, out, 12, 4)
        System.arraycopy(reqPacket, 12, out, 16, 4)
        // total length
        out[2] = (totalLen ushr 8).toByte(); out[3] = (totalLen and 0xFF).toByte()
        // UDP header: just swap src/dst ports and set new length
        val so = ipHdrLen
        // Source port is fixed to 53, and the destination is the request's source port read from
        // the same offset.
        out[so] = 0; out[so + 1] = 53
        out[so + 2] = reqPacket[so]; out[so + 3] = reqPacket[so + 1]
        out[so + 4] = (udpLen ushr 8).toByte(); out[so + 5] = (udpLen and 0xFF).toByte()
        // A zero UDP checksum means "no checksum" over IPv4, so only the IP header checksum is
        // computed.
        out[so + 6] = 0; out[so + 7] = 0
        System.arraycopy(payload, 0, out, req.payloadOff, payload.size)
        writeIpChecksum(out, ipHdrLen)
        return out
    }

    /**
     * Only the 40-byte fixed header is reused. Any extension headers in the request are left out
     * of the reply.
     */
    private fun buildV6Reply(req: Parsed, reqPacket: ByteArray, payload: ByteArray): ByteArray {
        val udpLen = 8 + payload.size
        val totalLen = 40 + udpLen
        val out = ByteArray(totalLen)
        System.arraycopy(reqPacket, 0, out, 0, 40)
        System.arraycopy(reqPacket, 24, out, 8, 16) // new dst = old src
        System.arraycopy(reqPacket, 8, out, 24, 16) // new src = old dst
        // IPv6 payload length excludes the fixed header: a 45-byte answer gives 53 here and a
        // 93-byte packet.
        out[4] = (udpLen ushr 8).toByte(); out[5] = (udpLen and 0xFF).toByte()
        // Forced to UDP because the copied header may have named an extension header.
        out[6] = 17
        val so = 40
        out[so] = 0; out[so + 1] = 53
        // The client's source port is read at payloadOff - 8, past any extension headers in the
        // request.
        out[so + 2] = reqPacket[req.payloadOff - 8]; out[so + 3] = reqPacket[req.payloadOff - 7]
        out[so + 4] = (udpLen ushr 8).toByte(); out[so + 5] = (udpLen and 0xFF).toByte()
        out[so + 6] = 0; out[so + 7] = 0
        System.arraycopy(payload, 0, out, 40 + 8, payload.size)
        writeV6UdpChecksum(out, so, udpLen, reqPacket)
        return out
    }

    /**
     * IPv6 requires a UDP checksum, so it is computed over a pseudo-header: source and destination
     * addresses, length and next header 17.
     */
    private fun writeV6UdpChecksum(out: ByteArray, udpOff: Int, udpLen: Int, reqPacket: ByteArray) {
        out[udpOff + 6] = 0; out[udpOff + 7] = 0
        var sum = 0
        for (i in 8 until 24 step 2) sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
        for (i in 24 until 40 step 2) sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
        // The upper-layer length is 32 bits, so it is added as two 16-bit words.
        sum += (udpLen ushr 16) and 0xFFFF
        sum += udpLen and 0xFFFF
        sum += 17
        var i = udpOff
        // Stops before a lone final byte. For a 53-byte datagram, 26 word pairs are summed here
        // and the last byte is handled below.
        while (i + 1 < udpOff + udpLen) {
            sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
            i += 2
        }
        // odd length: last byte padded with a zero byte
        if (udpLen % 2 != 0) sum += (out[udpOff + udpLen - 1].toInt() and 0xFF) shl 8
        // Folds carries back in: 0x1A2B3 becomes 0xA2B3 + 0x1 = 0xA2B4, and the inverse below
        // gives 0x5D4B.
        while ((sum ushr 16) != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        val cksum = (sum.inv()) and 0xFFFF
        out[udpOff + 6] = ((cksum ushr 8) and 0xFF).toByte()
        out[udpOff + 7] = (cksum and 0xFF).toByte()
    }

    /**
     * Write failures are logged, not thrown, so callers cannot tell if a reply was lost.
     */
    private fun write(output: FileOutputStream, pkt: ByteArray) {
        try {
            output.write(pkt)
            output.flush()
        } catch (e: Exception) {
            Log.e(TAG, "tun write: ${e.message}")
        }
    }

    /**
     * Standard one's-complement sum over the IPv4 header. hdrLen is a multiple of 4, so every pair
     * stays in bounds.
     */
    private fun writeIpChecksum(pkt: ByteArray, hdrLen: Int) {
        // The checksum field is part of the summed header, so it must be zero before summing.
        pkt[10] = 0; pkt[11] = 0
        var sum = 0
        var i = 0
        while (i < hdrLen) {
            sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
            i += 2
        }
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        sum = sum.inv() and 0xFFFF
        pkt[10] = ((sum ushr 8) and 0xFF).toByte()
        pkt[11] = (sum and 0xFF).toByte()
    }

    /**
     * Picks the RST builder by IP version, like buildReply.
     */
    private fun buildTcpRst(req: Parsed, reqPacket: ByteArray): ByteArray =
        if (req.version == 4) buildV4TcpRst(req, reqPacket) else buildV6TcpRst(req, reqPacket)

    /**
     * Builds a 20-byte TCP header with no options after the request's IPv4 header, with addresses
     * and ports swapped.
     */
    private fun buildV4TcpRst(req: Parsed, reqPacket: ByteArray): ByteArray {
        val ipHdrLen = req.payloadOff - 8
        // payloadOff + 12 equals the IP header length + 20. With a 20-byte header that is 40
        // bytes.
        val totalLen = req.payloadOff + 12
        val out = ByteArray(totalLen)
        System.arraycopy(reqPacket, 0, out, 0, ipHdrLen)
        System.arraycopy(reqPacket, 16, out, 12, 4)
        System.arraycopy(reqPacket, 12, out, 16, 4)
        out[2] = (totalLen ushr 8).toByte(); out[3] = (totalLen and 0xFF).toByte()
        out[9] = 6 // TCP
        val so = ipHdrLen
        out[so] = (req.dstPort ushr 8).toByte(); out[so + 1] = (req.dstPort and 0xFF).toByte(); out[so + 2] = (req.srcPort ushr 8).toByte(); out[so + 3] = (req.srcPort and 0xFF).toByte()
        out[so + 4] = 0; out[so + 5] = 0; out[so + 6] = 0; out[so + 7] = 0
        val seq = readSeq(reqPacket, so)
        // Acknowledges the client's sequence + 1, as for a SYN. A sequence of 0xFFFFFFFF gives
        // 0x100000000, and only the low 32 bits (0) are written.
        writeSeqAck(out, so, seq + 1)
        out[so + 12] = (20 shl 2).toByte(); out[so + 13] = 0x14.toByte() // dataOff=5(20B), flags=RST+ACK
        writeIpChecksum(out, ipHdrLen)
        writeTcpChecksum(out, ipHdrLen, 20)
        return out
    }

    /**
     * Like the IPv4 version, but the TCP header always sits at offset 40, right after the copied
     * fixed header.
     */
    private fun buildV6TcpRst(req: Parsed, reqPacket: ByteArray): ByteArray {
        val totalLen = 40 + 20
        val out = ByteArray(totalLen)
        System.arraycopy(reqPacket, 0, out, 0, 40)
        System.arraycopy(reqPacket, 24, out, 8, 16) // new dst = old src
        System.arraycopy(reqPacket, 8, out, 24, 16) // new src = old dst
        // The payload length is just the 20-byte TCP header.
        out[4] = 0; out[5] = 20
        out[6] = 6
        val so = 40
        out[so] = (req.dstPort ushr 8).toByte(); out[so + 1] = (req.dstPort and 0xFF).toByte(); out[so + 2] = (req.srcPort ushr 8).toByte(); out[so + 3] = (req.srcPort and 0xFF).toByte()
        out[so + 4] = 0; out[so + 5] = 0; out[so + 6] = 0; out[so + 7] = 0
        val seq = readSeq(reqPacket, so)
        writeSeqAck(out, so, seq + 1)
        out[so + 12] = (20 shl 2).toByte(); out[so + 13] = 0x14.toByte()
        writeV6TcpChecksum(out, so, 20, reqPacket)
        return out
    }

    /**
     * Same pseudo-header scheme as writeV6UdpChecksum, with next header 6 and the checksum at TCP
     * offset 16.
     */
    private fun writeV6TcpChecksum(out: ByteArray, tcpOff: Int, tcpLen: Int, reqPacket: ByteArray) {
        out[tcpOff + 16] = 0; out[tcpOff + 17] = 0
        var sum = 0
        for (i in 8 until 24 step 2) sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
        for (i in 24 until 40 step 2) sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
        sum += (tcpLen ushr 16) and 0xFFFF
        sum += tcpLen and 0xFFFF
        sum += 6 // TCP
        var i = tcpOff
        while (i < tcpOff + tcpLen) {
            sum += ((out[i].toInt() and 0xFF) shl 8) or (out[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (tcpLen % 2 != 0) sum += (out[tcpOff + tcpLen].toInt() and 0xFF) shl 8
        while ((sum ushr 16) != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        val cksum = (sum.inv()) and 0xFFFF
        out[tcpOff + 16] = ((cksum ushr 8) and 0xFF).toByte()
        out[tcpOff + 17] = (cksum and 0xFF).toByte()
    }

    /**
     * Reads the big-endian sequence number at TCP offset 4 as a Long, so values above 0x7FFFFFFF
     * stay positive.
     */
    private fun readSeq(p: ByteArray, tcpOff: Int): Long {
        return (((p[tcpOff + 4].toLong() and 0xFF) shl 24) or
                ((p[tcpOff + 5].toLong() and 0xFF) shl 16) or
                ((p[tcpOff + 6].toLong() and 0xFF) shl 8) or
                (p[tcpOff + 7].toLong() and 0xFF)) and 0xFFFFFFFFL
    }

    /**
     * Writes the acknowledgement at TCP offset 8. The sequence number, flags byte 12 and urgent
     * pointer are set elsewhere or left zero from array creation.
     */
    private fun writeSeqAck(out: ByteArray, tcpOff: Int, ack: Long) {
        out[tcpOff + 8] = ((ack ushr 24) and 0xFF).toByte()
        out[tcpOff + 9] = ((ack ushr 16) and 0xFF).toByte()
        out[tcpOff + 10] = ((ack ushr 8) and 0xFF).toByte()
        out[tcpOff + 11] = (ack and 0xFF).toByte()
        // window = 0
        out[tcpOff + 14] = 0; out[tcpOff + 15] = 0
    }

    /**
     * IPv4 TCP checksum: the pseudo-header holds the addresses at bytes 12 to 19, a zero byte plus
     * protocol 6, and the TCP length, followed by the segment itself.
     */
    private fun writeTcpChecksum(pkt: ByteArray, ihl: Int, tcpLen: Int) {
        pkt[ihl + 16] = 0; pkt[ihl + 17] = 0
        var sum = 0
        // pseudo header: src + dst addresses
        for (i in 12 until 20 step 2) sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
        sum += 6 // proto TCP
        // tcpLen is 20 here, so the pseudo-header length word is 20 and the odd-length branch
        // below never runs.
        sum += tcpLen
        var i = ihl
        while (i < ihl + tcpLen) {
            sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (tcpLen % 2 != 0) sum += (pkt[ihl + tcpLen].toInt() and 0xFF) shl 8
        while ((sum ushr 16) != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        sum = sum.inv() and 0xFFFF
        pkt[ihl + 16] = ((sum ushr 8) and 0xFF).toByte()
        pkt[ihl + 17] = (sum and 0xFF).toByte()
    }

    companion object {
        private const val TAG = "DnsVpnWorker"
    }
}
