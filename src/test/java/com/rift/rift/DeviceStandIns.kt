package com.rift.rift

import android.net.VpnService
import android.os.ParcelFileDescriptor
import bridge.MethodInvocation
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import replies.MethodResult

/*
 * The hosts' stand-ins for the tests and the start example: the device's TUN interface (a file that
 * VpnService.Builder.establish() opens), VpnService.protect(DatagramSocket), the Flutter side's
 * method calls, and a resolver on loopback.
 */

/** The device's address inside the VPN and the VPN's DNS server, as the service configures them. */
val DEVICE = byteArrayOf(10, 111, 0, 2)
val VPN_DNS = byteArrayOf(10, 111, 0, 1)

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        lateinit var tunFile: File
    }
}

/** protect(DatagramSocket) calls an Android-only JDK method; here every socket is let through. */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

/** The device's side of the TUN: it appends packets to the file and reads back what the service writes. */
class Tun(file: File) {
    private val input = RandomAccessFile(file, "r")
    private val output = FileOutputStream(file, true)

    fun write(packet: ByteArray) = output.write(packet)

    /** The next packet that the service wrote, within five seconds. */
    fun read(): ByteArray {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            val start = input.filePointer
            if (input.length() - start >= 4) {
                input.skipBytes(2)
                val packet = ByteArray(input.readUnsignedShort())
                input.seek(start)
                if (input.length() - start >= packet.size) {
                    input.readFully(packet)
                    if (!packet.copyOfRange(12, 16).contentEquals(DEVICE)) return packet
                    continue
                }
            }
            Thread.sleep(10)
        }
        throw AssertionError("the service wrote no packet")
    }
}

/** An IPv4 + UDP datagram, built as the reply to one that went the other way. */
fun udp(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
    val other = ByteArray(28)
    other[0] = 0x45
    other[9] = 17
    dst.copyInto(other, 12)
    src.copyInto(other, 16)
    other[20] = (dstPort shr 8).toByte()
    other[21] = dstPort.toByte()
    other[22] = (srcPort shr 8).toByte()
    other[23] = srcPort.toByte()
    return RiftVpnService.buildUdpReply(other, 20, payload)
}

/** A DNS query for the A record of name, from the device to the VPN's DNS server. */
fun dnsQuery(name: String, id: Int): ByteArray {
    val dns = ByteArrayOutputStream()
    dns.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    for (label in name.split('.')) {
        dns.write(label.length)
        dns.write(label.toByteArray())
    }
    dns.write(byteArrayOf(0, 0, 1, 0, 1))
    return udp(DEVICE, VPN_DNS, 40000 + id, 53, dns.toByteArray())
}

/** A resolver on 127.0.0.1 port 53 that answers each A query with the address 127.0.0.7. */
class LoopbackResolver : AutoCloseable {
    private val socket = DatagramSocket(53, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                val query = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(query)
                } catch (e: Exception) {
                    break
                }
                val answer = buffer.copyOf(query.length) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 7)
                answer[2] = 0x81.toByte()
                answer[3] = 0x80.toByte()
                answer[7] = 1
                socket.send(DatagramPacket(answer, answer.size, query.socketAddress))
            }
        }
    }

    override fun close() = socket.close()
}

/** What the Flutter side receives for one method call. */
class Reply : MethodResult {
    var value: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Calls the activity's method channel as the Flutter side does and returns the reply. */
fun MainActivity.call(method: String, arguments: Any? = null): Reply =
    Reply().also { methodCallHandler.onMethodCall(MethodInvocation(method, arguments), it) }
