/*
 * Parses the name in a DNS message's first question and builds NXDOMAIN or SERVFAIL replies that
 * keep the query's ID and question. Each builder calls readQuery to find where the question ends,
 * copies the 12-byte header, rewrites the flags and counts, then copies the question. If the
 * question cannot be parsed, the query array itself is returned.
 */
package com.rentaza.adblocker.util

import kotlin.text.Charsets

/**
 * 极简 DNS 报文构造/解析。
 */
object DnsUtil {

    /** 解析首个 question 的域名，返回域名及 question（含 QTYPE/QCLASS）结束位置。 */
    fun readQuery(packet: ByteArray, start: Int = DNS_HEADER_LEN): Pair<String, Int>? {
        if (packet.size < start + 4) return null
        val labels = StringBuilder()
        var i = start
        var jumped = false
        var jumps = 0
        var end = -1
        while (i < packet.size) {
            val len = packet[i].toInt() and 0xFF
            if (len == 0) {
                // After a pointer has been followed, end stays at the byte after the two pointer
                // bytes, not after this zero byte.
                if (!jumped) end = i + 1
                if (end < 0) return null
                if (end + 4 > packet.size) return null
                // Adds 4 to skip QTYPE and QCLASS. For example, bytes 1 a 1 b 0 at offset 12 give
                // a zero at 17, so end is 18 and the result is ("a.b", 22).
                return labels.toString() to end + 4
            }
            if ((len and 0xC0) == 0xC0) {
                if (i + 1 >= packet.size) return null
                // Limiting hops to half the packet size makes a pointer loop return null.
                if (++jumps > packet.size / 2) return null
                // The 14-bit offset is the low 6 bits of this byte plus the next byte, so C0 0C
                // gives 12.
                val ptr = ((len and 0x3F) shl 8) or (packet[i + 1].toInt() and 0xFF)
                if (!jumped) { jumped = true; end = i + 2 }
                i = ptr
                continue
            }
            if (i + 1 + len > packet.size) return null
            if (labels.isNotEmpty()) labels.append('.')
            labels.append(String(packet, i + 1, len, Charsets.US_ASCII))
            i += 1 + len
        }
        return null
    }

    const val DNS_HEADER_LEN = 12

    /** 构造针对该查询的 NXDOMAIN 响应。 */
    fun buildNxdomain(query: ByteArray): ByteArray {
        val qInfo = readQuery(query, DNS_HEADER_LEN) ?: return query
        val qEnd = qInfo.second
        val out = ByteArray(qEnd)
        System.arraycopy(query, 0, out, 0, DNS_HEADER_LEN)
        // flags: QR=1, RD copied from query, RCODE=3
        val r = ((query[2].toInt() and 0xFF shl 8) or (query[3].toInt() and 0xFF))
        // Keeps only RD and sets QR and RCODE 3, so query flags 0x0120 become 0x8103.
        val resp = (r and 0x0100) or 0x8003
        out[2] = (resp shr 8).toByte()
        out[3] = (resp and 0xFF).toByte()
        // qdcount=1, ancount=0, nscount=0, arcount=0
        out[4] = 0; out[5] = 1
        out[6] = 0; out[7] = 0
        out[8] = 0; out[9] = 0
        out[10] = 0; out[11] = 0
        // The reply is exactly qEnd bytes long, so anything after the first question is dropped.
        System.arraycopy(query, DNS_HEADER_LEN, out, DNS_HEADER_LEN, qEnd - DNS_HEADER_LEN)
        return out
    }

    /** 构造针对该查询的 SERVFAIL 响应。 */
    fun buildServfail(query: ByteArray): ByteArray {
        val qInfo = readQuery(query, DNS_HEADER_LEN) ?: return query
        val qEnd = qInfo.second
        val out = ByteArray(qEnd)
        System.arraycopy(query, 0, out, 0, DNS_HEADER_LEN)
        // flags: QR=1, TC(bit9)=1, RD copied from query, RCODE=2 (SERVFAIL)
        val r = ((query[2].toInt() and 0xFF shl 8) or (query[3].toInt() and 0xFF))
        // 0x8202 sets QR, TC and RCODE 2; with RD set, the flags become 0x8302.
        val resp = (r and 0x0100) or 0x8202
        out[2] = (resp shr 8).toByte()
        out[3] = (resp and 0xFF).toByte()
        out[4] = 0; out[5] = 1
        out[6] = 0; out[7] = 0
        out[8] = 0; out[9] = 0
        out[10] = 0; out[11] = 0
        System.arraycopy(query, DNS_HEADER_LEN, out, DNS_HEADER_LEN, qEnd - DNS_HEADER_LEN)
        return out
    }

    /**
     * Arrays shorter than 3 bytes throw an exception here.
     */
    fun isResponse(packet: ByteArray): Boolean =
        (packet[2].toInt() and 0x80) != 0
}
