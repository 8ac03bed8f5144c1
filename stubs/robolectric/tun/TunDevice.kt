/*
 * Stand-in for the OS's VPN/TUN device, which Robolectric cannot give on the JVM: Robolectric
 * shadows of VpnService.Builder (records what the service asks, establish() hands over a
 * descriptor) and of VpnService.protect (lets the socket through). Whole IP packets travel both
 * ways over two connected loopback datagram channels: the service's end is the descriptor, the
 * device's end is send/receive here. Registered in robolectric.properties.
 */
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

object TunDevice {
    /** False makes establish() give nothing, as when another VPN holds the device. */
    @Volatile var available = true
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    /** Address families (OsConstants.AF_*) let past the tunnel by allowFamily. */
    val bypassFamilies = mutableListOf<Int>()
    private var serviceEnd: DatagramChannel? = null
    private var deviceEnd: DatagramChannel? = null

    @Synchronized
    fun establish(): ParcelFileDescriptor? {
        if (!available) return null
        val service = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val device = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        service.connect(device.localAddress)
        device.connect(service.localAddress)
        serviceEnd = service
        deviceEnd = device
        val fd = service.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(service)
        // Closing the service's descriptor takes the tunnel down: nothing travels through it after.
        return object : ParcelFileDescriptor(fd as FileDescriptor) {
            override fun close() = service.close()
        }
    }

    /** Writes one IP packet into the tunnel, as the OS does for an app's traffic. */
    fun send(packet: ByteArray) {
        deviceEnd!!.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the service wrote, or null after timeoutMs or once the tunnel is down. */
    fun receive(timeoutMs: Int = 3000): ByteArray? {
        val socket = deviceEnd!!.socket().apply { soTimeout = timeoutMs }
        val packet = DatagramPacket(ByteArray(65535), 65535)
        return try {
            socket.receive(packet)
            packet.data.copyOf(packet.length)
        } catch (_: IOException) {
            null
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record(TunDevice.addresses, "$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record(TunDevice.routes, "$address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record(TunDevice.dnsServers, address)

    @Implementation
    fun allowFamily(family: Int): VpnService.Builder = record(TunDevice.bypassFamilies, family)

    @Implementation
    fun establish(): ParcelFileDescriptor? = TunDevice.establish()

    private fun <T> record(into: MutableList<T>, value: T): VpnService.Builder {
        into += value
        return builder
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
