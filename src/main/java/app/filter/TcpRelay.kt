/*
 * Proxies one intercepted client TCP flow through a real socket and writes hand-built TCP packets
 * back to the tunnel output. Listed hosts on ports 443 and 853 get a reset. Otherwise the socket
 * is connected and a SYN-ACK is sent; relayPump then copies queued client bytes to the server
 * while this function turns server bytes into ACK packets. The session lives in
 * service.tcpSessions under sessionKey until teardown, which closes the queue, stops the pump and
 * sends a FIN.
 */
package app.filter

import com.rift.rift.RiftVpnService
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.launch

fun tcpRelay(service: RiftVpnService, dstAddr: ByteArray, srcAddr: ByteArray, dstPort: Int, srcPort: Int, sessionKey: String, clientInitialSeq: Long, output: FileOutputStream) {
    // Listed hosts on ports 443 and 853 are answered with a reset instead of a connection
    if (dstPort == 443 || dstPort == 853) {
        val destIp = InetAddress.getByAddress(dstAddr).hostAddress
        if (destIp in RiftVpnService.blockedHosts) {
            try {
                // Acknowledges the client SYN. The mask wraps at 32 bits, so an initial sequence of
                // 0xFFFFFFFF gives 0.
                val seq = clientInitialSeq + 1 and 0xFFFFFFFFL
                val reset = RiftVpnService.buildTcpPacket(dstAddr, srcAddr, dstPort, srcPort, 0, seq, RiftVpnService.FLAG_RST or RiftVpnService.FLAG_ACK, byteArrayOf())
                synchronized(output) { output.write(reset) }
            } catch (e: Throwable) {}
            return
        }
    }

    try {
        val socket = Socket()
        // protect keeps this socket's traffic out of the VPN, so it is not routed back into the
        // tunnel.
        service.protect(socket)
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress(InetAddress.getByAddress(dstAddr), dstPort), 5000)
        // The client sequence plus one acknowledges its SYN.
        val session = TcpSession(socket, srcAddr, dstAddr, clientInitialSeq + 1)
        service.tcpSessions[sessionKey] = session

        synchronized(output) {
            output.write(RiftVpnService.buildTcpPacket(dstAddr, srcAddr, dstPort, srcPort, session.serverSeq.get(), session.clientSeq.get(), RiftVpnService.FLAG_SYN or RiftVpnService.FLAG_ACK, byteArrayOf()))
        }
        val pumpJob = service.scope.launch { relayPump(session, socket) }

        val buffer = ByteArray(16384)
        try {
            while (true) {
                val size = socket.getInputStream().read(buffer)
                if (size <= 0) break
                val chunk = buffer.copyOf(size)
                // Example: sequence 0xFFFFFFF0 and 32 bytes give 0x10, because the sum is masked
                // to 32 bits.
                val sequence = session.nextServerSeq.get()

                // Every writer here locks output, so whole packets are not interleaved.
                synchronized(output) {
                    output.write(RiftVpnService.buildTcpPacket(dstAddr, srcAddr, dstPort, srcPort, sequence, session.clientSeq.get(), RiftVpnService.FLAG_ACK, chunk))
                }
                session.nextServerSeq.set(sequence + size and 0xFFFFFFFFL)
            }
        } finally {
            // Closing the queue ends relayPump's loop, and the FIN then carries the sequence after
            // the last chunk sent.
            service.tcpSessions.remove(sessionKey)
            session.outQueue.close()
            pumpJob.cancel()

            try {
                try {
                    synchronized(output) {
                        val fin = RiftVpnService.buildTcpPacket(dstAddr, srcAddr, dstPort, srcPort, session.nextServerSeq.get(), session.clientSeq.get(), RiftVpnService.FLAG_FIN or RiftVpnService.FLAG_ACK, byteArrayOf())
                        output.write(fin)
                    }
                } catch (e: Throwable) {}

                socket.close()
            } catch (e: Throwable) {}
        }
    } catch (e: Exception) {
        service.tcpSessions.remove(sessionKey)
    }
}
