/*
 * Builds raw IPv4 and IPv6 packets that carry DNS queries or TCP SYNs from the app address to the
 * tunnel's DNS address, and picks apart the packets the service returns. The builders stack their
 * layers from the inside out: a DNS payload goes into UDP, then into an IP header whose checksum
 * is filled in last. The readers find the transport layer from the IP header length and read
 * fields at fixed offsets. All checksum work goes through sum and fold, which compute the
 * ones'-complement Internet checksum.
 */
package com.rentaza.adblocker.testing

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/** Builds the IP packets an app would send into the tunnel and checks the replies. */
object Packets {
    /**
     * These addresses match the tunnel settings that ProtectionTest checks: the app is .2 and the
     * DNS server is .1.
     */
    val APP_V4: ByteArray = InetAddress.getByName("10.0.0.2").address
    val DNS_V4: ByteArray = InetAddress.getByName("10.0.0.1").address
    val APP_V6: ByteArray = InetAddress.getByName("fd00:1:1:1::2").address
    val DNS_V6: ByteArray = InetAddress.getByName("fd00:1:1:1::1").address

    /**
     * The header is the 16-bit id, flags 0x0100 (recursion desired), one question and no other
     * records. For example, "allowed.test" becomes 7 "allowed" 4 "test", then the root byte 0,
     * type A (1) and class IN (1), which is 30 bytes in all.
     */
    fun dnsQuery(name: String, id: Int = 0x1234): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf((id ushr 8).toByte(), id.toByte(), 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { out.write(it.length); out.write(it.toByteArray()) }
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        return out.toByteArray()
    }

    /**
     * The UDP checksum is left as zero, which for IPv4 means no checksum.
     */
    fun udp4(payload: ByteArray, dstPort: Int = 53, srcPort: Int = 40000): ByteArray =
        ip4(17, udp(srcPort, dstPort, payload))

    /**
     * Source port 40000 and sequence number 1000 come from tcpSyn, so a reply should acknowledge
     * 1001.
     */
    fun tcpSyn4(dstPort: Int = 853, seq: Long = 1000): ByteArray = ip4(6, tcpSyn(dstPort, seq))

    /** extension: headers placed between the IPv6 header and UDP, first byte of each = its next header. */
    fun udp6(payload: ByteArray, dstPort: Int = 53, firstHeader: Int = 17, extension: ByteArray = ByteArray(0)): ByteArray {
        // IPv6 requires a UDP checksum, so this one is computed over the pseudo-header (both
        // addresses, protocol 17, UDP length) plus the UDP bytes. Extension headers are not part
        // of it.
        val transport = udp(40000, dstPort, payload)
        val sum = pseudoSum(APP_V6 + DNS_V6, 17, transport.size) + sum(transport)
        val c = fold(sum).inv() and 0xFFFF
        transport[6] = (c ushr 8).toByte(); transport[7] = c.toByte()
        return ip6(firstHeader, extension + transport)
    }

    fun tcpSyn6(dstPort: Int = 853): ByteArray = ip6(6, tcpSyn(dstPort, 1000))

    private fun udp(srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val len = 8 + payload.size
        return byteArrayOf(
            (srcPort ushr 8).toByte(), srcPort.toByte(), (dstPort ushr 8).toByte(), dstPort.toByte(),
            (len ushr 8).toByte(), len.toByte(), 0, 0,
        ) + payload
    }

    /**
     * Source port 0x9c40 is 40000. The acknowledgement number is 0, byte 0x50 gives a 20-byte
     * header, 0x02 is the SYN flag, and the window is 0xFFFF. The checksum and urgent pointer are
     * zero.
     */
    private fun tcpSyn(dstPort: Int, seq: Long): ByteArray = byteArrayOf(
        0x9c.toByte(), 0x40, (dstPort ushr 8).toByte(), dstPort.toByte(),
        (seq ushr 24).toByte(), (seq ushr 16).toByte(), (seq ushr 8).toByte(), seq.toByte(),
        0, 0, 0, 0, 0x50, 0x02, 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0, 0,
    )

    /**
     * 0x45 means version 4 with a 5-word (20-byte) header, followed by the total length, id 1, no
     * fragmentation, TTL 64 and the protocol. The checksum is summed with its own field still
     * zero, then written into bytes 10 and 11.
     */
    private fun ip4(proto: Int, transport: ByteArray): ByteArray {
        val total = 20 + transport.size
        val h = byteArrayOf(
            0x45, 0, (total ushr 8).toByte(), total.toByte(), 0, 1, 0, 0, 64, proto.toByte(), 0, 0,
        ) + APP_V4 + DNS_V4
        val c = fold(sum(h)).inv() and 0xFFFF
        h[10] = (c ushr 8).toByte(); h[11] = c.toByte()
        return h + transport
    }

    /**
     * 0x60 means version 6 with no traffic class or flow label. The payload length counts every
     * extension header plus the transport, and the hop limit is 64.
     */
    private fun ip6(next: Int, rest: ByteArray): ByteArray = byteArrayOf(
        0x60, 0, 0, 0, (rest.size ushr 8).toByte(), rest.size.toByte(), next.toByte(), 64,
    ) + APP_V6 + DNS_V6 + rest

    // ─── Reading replies ───
    fun version(p: ByteArray) = (p[0].toInt() ushr 4) and 0xF
    /**
     * An IPv6 reply is taken to start its transport right after the fixed 40-byte header.
     */
    private fun headerLen(p: ByteArray) = if (version(p) == 4) (p[0].toInt() and 0xF) * 4 else 40
    fun proto(p: ByteArray) = p[if (version(p) == 4) 9 else 6].toInt() and 0xFF
    fun transport(p: ByteArray): ByteArray = p.copyOfRange(headerLen(p), p.size)
    fun port(t: ByteArray, at: Int) = ((t[at].toInt() and 0xFF) shl 8) or (t[at + 1].toInt() and 0xFF)
    /**
     * Skips the 8-byte UDP header.
     */
    fun dns(p: ByteArray): ByteArray = transport(p).copyOfRange(8, transport(p).size)
    /**
     * The rcode is the low four bits of the second flags byte: 0 means no error, 2 SERVFAIL, 3
     * NXDOMAIN.
     */
    fun rcode(dns: ByteArray) = dns[3].toInt() and 0xF

    /** IPv4 header checksum, and the transport checksum where one is set (an IPv4 UDP zero means none). */
    fun checksumsValid(p: ByteArray): Boolean {
        val t = transport(p)
        val addrs = if (version(p) == 4) p.copyOfRange(12, 20) else p.copyOfRange(8, 40)
        // A correct IPv4 header sums, with its checksum included, to 0xFFFF after folding.
        if (version(p) == 4 && fold(sum(p.copyOfRange(0, 20))) != 0xFFFF) return false
        if (version(p) == 4 && proto(p) == 17 && t[6].toInt() == 0 && t[7].toInt() == 0) return true
        // For example, a UDP segment whose pseudo-header and data sum to 0x1234 carries 0xEDCB, so
        // the total folds to 0xFFFF.
        return fold(pseudoSum(addrs, proto(p), t.size) + sum(t)) == 0xFFFF
    }

    private fun pseudoSum(addrs: ByteArray, proto: Int, len: Int) = sum(addrs) + proto + len
    /**
     * Adds big-endian 16-bit words, and pads an odd last byte with zero in the low half.
     */
    private fun sum(b: ByteArray): Int {
        var s = 0
        for (i in b.indices step 2) s += ((b[i].toInt() and 0xFF) shl 8) or (if (i + 1 < b.size) b[i + 1].toInt() and 0xFF else 0)
        return s
    }
    /**
     * Adds carries back in until the value fits in 16 bits. For example, 0x1FFFE becomes 0xFFFE +
     * 1 = 0xFFFF.
     */
    private fun fold(s0: Int): Int { var s = s0; while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16); return s }
}
