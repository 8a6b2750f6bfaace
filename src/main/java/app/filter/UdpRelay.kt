/*
 * Relays intercepted UDP packets whose UDP header starts at offset. dnsQuery sends one query to
 * service.upstreamDns on port 53 and writes the built reply to the tunnel output. udpForward keeps
 * one protected socket per source and destination pair in service.udpSessions. On the first packet
 * of a pair, it launches relayUdpResponses to carry that socket's replies back.
 */
package app.filter

import com.rift.rift.RiftVpnService
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun dnsQuery(service: RiftVpnService, packet: ByteArray, offset: Int, output: FileOutputStream) {
    try {
        // The payload follows the 8-byte UDP header, so with offset 20 the query starts at byte
        // 28.
        val query = packet.copyOfRange(offset + 8, packet.size)
        DatagramSocket().use { upstreamSocket ->
            service.protect(upstreamSocket)
            // A timeout or any other failure is swallowed, so the client gets no reply.
            upstreamSocket.soTimeout = 3000
            upstreamSocket.send(DatagramPacket(query, query.size, InetAddress.getByName(service.upstreamDns), 53))
            val recvBuf = ByteArray(4096)
            val response = DatagramPacket(recvBuf, recvBuf.size)
            upstreamSocket.receive(response)

            val dnsResponse = recvBuf.copyOf(response.length)
            val reply = RiftVpnService.buildUdpReply(packet, offset, dnsResponse)
            synchronized(output) { output.write(reply) }
        }
    } catch (e: Exception) { }
}

fun udpForward(service: RiftVpnService, packet: ByteArray, offset: Int, output: FileOutputStream) {
    try {
        // Bytes 12 to 15 and 16 to 19 are the IPv4 source and destination addresses.
        val sourceAddress = packet.copyOfRange(12, 16)
        val sourcePort = RiftVpnService.readPort(packet, offset)
        val destAddress = InetAddress.getByAddress(packet.copyOfRange(16, 20))
        val destPort = RiftVpnService.readPort(packet, offset + 2)
        val payload = packet.copyOfRange(offset + 8, packet.size)

        val sessionKey = "${RiftVpnService.formatAddress(sourceAddress)}:$sourcePort-${destAddress.hostAddress}:$destPort"
        // Only a key seen for the first time creates a socket and starts a relay; later packets
        // reuse both.
        val session = service.udpSessions.getOrPut(sessionKey) {
            val socket = DatagramSocket()
            service.protect(socket)
            val headerTemplate = packet.copyOf(offset + 8)

            val newSession = UdpSession(socket, headerTemplate, offset)
            service.scope.launch { relayUdpResponses(socket, newSession, service, output, sessionKey) }
            newSession
        }

        session.lastActivity = System.currentTimeMillis()
        session.socket.send(DatagramPacket(payload, payload.size, destAddress, destPort))
    } catch (e: Exception) { }
}

/** Runs the flow's response relay (UdpRelayTask) on the IO dispatcher until it ends. */
suspend fun relayUdpResponses(socket: DatagramSocket, session: UdpSession, service: RiftVpnService, output: FileOutputStream, sessionKey: String) {
    // Socket reads block, so the relay runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
            UdpRelayTask(socket, session, service, output, sessionKey, null).invoke(this, continuation)
        }
    }
}
