/*
 * Runs the device's IPv4 traffic through a TUN interface. onStartCommand sets up the VPN, starts
 * readLoop on its own thread and starts serviceLoop in scope. readLoop passes each packet to
 * handlePacket, which sends DNS to handleDns, other UDP to udpForward and TCP to handleTcp.
 * Blocked names get an NXDOMAIN written straight back to the interface, other names go to
 * dnsQuery, and every query is broadcast to the activity. The reader thread and the coroutines
 * share one output stream, so this class writes to it only inside synchronized(output); the
 * counters change only under the service's lock and tick saves them.
 */
package com.rift.rift

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.filter.AndroidCompat
import app.filter.BlocklistStore
import app.filter.PlusBiFunction
import app.filter.TcpSession
import app.filter.UdpSession
import app.filter.dnsQuery
import app.filter.serviceLoop
import app.filter.tcpRelay
import app.filter.udpForward
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The VPN engine: reads the device's IPv4 packets from the TUN interface, answers DNS queries for
 * blocked names itself, relays the rest and counts what it blocks.
 */
class RiftVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failed relay or forward from cancelling the others; stopVpn cancels
     * the whole scope at once.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by the "src:port-dst:port" string that handleTcp builds; the reader thread and the
     * relay coroutines both use it, so the map is concurrent.
     */
    @JvmField val tcpSessions = ConcurrentHashMap<String, TcpSession>()
    @JvmField val udpSessions = ConcurrentHashMap<String, UdpSession>()

    /** The resolver that allowed queries are forwarded to. */
    val upstreamDns: String
        get() = getSharedPreferences("rift", MODE_PRIVATE).getString("upstream_dns", "9.9.9.9")!!

    /**
     * Kept only so stopVpn can close the interface, which also ends readLoop's blocking read.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * The date of the counts in adsToday and trackersToday; rollDay compares it with the current
     * date to decide whether to reset them.
     */
    private var today = ""
    private var adsToday = 0
    private var adsTotal = 0
    private var trackersToday = 0
    private var trackersTotal = 0
    /**
     * Blocked count per domain. Only count changes it and only tick reads it, both under the same
     * lock, so a plain HashMap is used.
     */
    private val domainCounts = HashMap<String, Int>()

    override fun onCreate() {
        super.onCreate()
        // The counters go on from what the last run saved.
        val prefs = getSharedPreferences("rift", MODE_PRIVATE)
        today = prefs.getString("blocked_today_date", "")!!
        adsToday = prefs.getInt("ads_today", 0)
        adsTotal = prefs.getInt("ads_total", 0)
        trackersToday = prefs.getInt("trackers_today", 0)
        trackersTotal = prefs.getInt("trackers_total", 0)
        // If the stored JSON does not parse, or a value is not a number, loading stops there and
        // the counts read so far are kept.
        try {
            val counts = JSONObject(prefs.getString("domain_counts", "{}")!!)
            for (domain in counts.keys()) domainCounts[domain] = counts.getInt(domain)
        } catch (e: JSONException) {
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        // startForeground runs before the interface is set up, so the service is already in the
        // foreground if establish fails and stopVpn removes it.
        val channel = AndroidCompat.createVpnChannel()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        startForeground(1, Notification.Builder(this, channel.id)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Rift")
            .setContentText("Filtering domains")
            .build())
        val vpn = Builder()
            .setSession("Rift")
            .addAddress(InetAddress.getByAddress(byteArrayOf(10, 111, 0, 2)), 32)
            .addDnsServer(InetAddress.getByAddress(byteArrayOf(10, 111, 0, 1)))
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .establish()
        // establish returns null when the user has not given consent to the VPN; the service then
        // stops instead of running without an interface.
        if (vpn == null) {
            stopVpn()
            return START_NOT_STICKY
        }
        tun = vpn
        isRunning = true
        // Reads from the interface block, so readLoop gets a dedicated thread instead of an IO
        // coroutine.
        Thread({ readLoop(vpn) }, "rift-tun").start()
        scope.launch { serviceLoop(this@RiftVpnService, scope) }
        return START_STICKY
    }

    /**
     * Closing the interface first makes readLoop's read fail and end its loop. tick then saves the
     * counters before isRunning is cleared and the service stops.
     */
    private fun stopVpn() {
        try {
            tun?.close()
        } catch (e: IOException) {
        }
        tun = null
        scope.cancel()
        tick()
        isRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun readLoop(vpn: ParcelFileDescriptor) {
        val input = FileInputStream(vpn.fileDescriptor)
        val output = FileOutputStream(vpn.fileDescriptor)
        // 32767 bytes holds any IPv4 packet whose length field fits in a signed 16-bit value.
        val buffer = ByteArray(32767)
        try {
            while (isRunning) {
                val length = input.read(buffer)
                // A device's read waits for a packet; one that finds none rests a moment.
                if (length < 20) {
                    Thread.sleep(10)
                    continue
                }
                try {
                    // Bytes 2–3 hold the IP total length; taking the smaller of it and the bytes
                    // read drops trailing padding. Example: 60 bytes read with a total length of
                    // 52 gives a 52-byte packet.
                    handlePacket(buffer.copyOf(minOf(length, readPort(buffer, 2))), output)
                } catch (e: RuntimeException) {
                    // A malformed packet is dropped.
                }
            }
        } catch (e: Exception) {
            // The interface was closed.
        }
    }

    private fun handlePacket(packet: ByteArray, output: FileOutputStream) {
        // The high nibble is the IP version, so anything other than IPv4 is ignored.
        if (packet[0].toInt() shr 4 != 4) return
        // The low nibble counts 32-bit words: 0x45 gives 5 × 4 = 20 bytes.
        val ipHeaderLength = (packet[0].toInt() and 0x0F) * 4
        // Protocols other than UDP and TCP are dropped here without any reply.
        when (packet[9].toInt()) {
            IPPROTO_UDP ->
                if (readPort(packet, ipHeaderLength + 2) == 53) handleDns(packet, ipHeaderLength, output)
                else scope.launch { udpForward(this@RiftVpnService, packet, ipHeaderLength, output) }
            IPPROTO_TCP -> handleTcp(packet, ipHeaderLength, output)
        }
    }

    private fun handleDns(packet: ByteArray, ipHeaderLength: Int, output: FileOutputStream) {
        // The DNS message starts after the 8-byte UDP header; reading past the end of a short
        // packet throws, and readLoop drops that packet.
        val query = ipHeaderLength + 8
        // The question's name: length-prefixed labels after the 12-byte DNS header.
        val name = StringBuilder()
        var i = query + 12
        while (packet[i].toInt() != 0) {
            val length = packet[i].toInt() and 0xFF
            if (name.isNotEmpty()) name.append('.')
            name.append(String(packet, i + 1, length, Charsets.US_ASCII))
            i += length + 1
        }
        val domain = name.toString().lowercase(Locale.ROOT)
        // The store is built on first use; the singleton also serves the activity's method calls.
        val store = BlocklistStore.factory.getInstance(applicationContext)
        val blocked = domain in store.blocked
        val tracker = domain in store.trackers
        if (blocked) {
            // NXDOMAIN: the query's id and question, marked as a response with no records.
            val answer = packet.copyOfRange(query, i + 5)
            // Sets the QR bit so the message reads as a response.
            answer[2] = (answer[2].toInt() or 0x80).toByte()
            // Byte 3 set to 0x83 holds the recursion-available bit and response code 3, NXDOMAIN.
            answer[3] = 0x83.toByte()
            // Bytes 6–11 are the answer, authority and additional counts; zeroing them leaves only
            // the question.
            answer.fill(0, 6, 12)
            val reply = buildUdpReply(packet, ipHeaderLength, answer)
            synchronized(output) { output.write(reply) }
            count(domain, tracker)
        } else {
            // Names that are not blocked are not counted; dnsQuery sends them upstream and writes
            // back the answer.
            scope.launch { dnsQuery(this@RiftVpnService, packet, ipHeaderLength, output) }
        }
        // setPackage limits the broadcast to this app, where MainActivity's DomainEventReceiver
        // passes it on to the event sink.
        val event = Intent(ACTION_DOMAIN_EVENT).setPackage(packageName)
            .putExtra("domain", domain).putExtra("blocked", blocked).putExtra("tracker", tracker)
        ownerApp(packet, ipHeaderLength)?.let { event.putExtra("app", it) }
        sendBroadcast(event)
    }

    /** The package of the app that sent the datagram, where the system tells its owner. */
    private fun ownerApp(packet: ByteArray, ipHeaderLength: Int): String? = try {
        // Local side is the packet's source and remote side its destination. Any failure, such as
        // an unknown owner, turns into null and the event goes out without "app".
        val uid = getSystemService(ConnectivityManager::class.java)!!.getConnectionOwnerUid(
            IPPROTO_UDP,
            InetSocketAddress(InetAddress.getByAddress(packet.copyOfRange(12, 16)), readPort(packet, ipHeaderLength)),
            InetSocketAddress(InetAddress.getByAddress(packet.copyOfRange(16, 20)), readPort(packet, ipHeaderLength + 2)))
        packageManager.getPackagesForUid(uid)?.firstOrNull()
    } catch (e: Exception) {
        null
    }

    private fun handleTcp(packet: ByteArray, ipHeaderLength: Int, output: FileOutputStream) {
        val srcAddr = packet.copyOfRange(12, 16)
        val dstAddr = packet.copyOfRange(16, 20)
        val srcPort = readPort(packet, ipHeaderLength)
        val dstPort = readPort(packet, ipHeaderLength + 2)
        val key = "${formatAddress(srcAddr)}:$srcPort-${formatAddress(dstAddr)}:$dstPort"
        // Byte 13 of the TCP header holds the flags tested against the FLAG_ constants.
        val flags = packet[ipHeaderLength + 13].toInt()
        val session = tcpSessions[key]
        // Only a SYN opens a new connection; any other segment for an unknown key is dropped
        // without a reply.
        if (session == null) {
            if (flags and FLAG_SYN != 0) {
                // The client's 32-bit initial sequence number, read as two 16-bit halves so it
                // stays positive in a Long.
                val seq = (readPort(packet, ipHeaderLength + 4).toLong() shl 16) or readPort(packet, ipHeaderLength + 6).toLong()
                // Addresses and ports are passed swapped, because the relay writes packets from
                // the remote side back to the device.
                scope.launch { tcpRelay(this@RiftVpnService, dstAddr, srcAddr, dstPort, srcPort, key, seq, output) }
            }
            return
        }
        if (flags and FLAG_RST != 0) {
            session.socket.close()
            return
        }
        // The data offset is the high nibble of byte 12 in 32-bit words; masking with 0xF0 and
        // shifting right by 2 multiplies it by 4. Example: 0x50 gives 20.
        val payload = packet.copyOfRange(ipHeaderLength + ((packet[ipHeaderLength + 12].toInt() and 0xF0) shr 2), packet.size)
        val fin = flags and FLAG_FIN != 0
        // A bare ACK carries nothing to forward or acknowledge.
        if (payload.isEmpty() && !fin) return
        if (payload.isNotEmpty()) session.outQueue.trySend(payload)
        // A FIN takes one sequence number. The infix and has lower precedence than +, so the whole
        // sum wraps at 2^32: 0xFFFFFFFF plus 2 bytes gives 1.
        session.clientSeq.set(session.clientSeq.get() + payload.size + (if (fin) 1 else 0) and 0xFFFFFFFFL)
        // The ACK carries the updated clientSeq, so it confirms everything the relay has taken up
        // to and including this segment.
        val ack = buildTcpPacket(dstAddr, srcAddr, dstPort, srcPort, session.nextServerSeq.get(), session.clientSeq.get(), FLAG_ACK, byteArrayOf())
        synchronized(output) { output.write(ack) }
        // Closing the queue after the ACK is written tells the relay the client has finished
        // sending.
        if (fin) session.outQueue.close()
    }

    /** Starts a new day's counts when the date has changed since the last count. */
    private fun rollDay() {
        // The local date formatted as yyyy-MM-dd, so a new day starts at local midnight.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (date != today) {
            today = date
            adsToday = 0
            trackersToday = 0
        }
    }

    /**
     * count runs on the reader thread and tick may run elsewhere; the lock keeps the counters and
     * domainCounts consistent.
     */
    @Synchronized
    private fun count(domain: String, tracker: Boolean) {
        rollDay()
        if (tracker) {
            trackersToday++
            trackersTotal++
        } else {
            adsToday++
            adsTotal++
        }
        // PlusBiFunction is cast to the BiFunction type that merge expects; a domain seen for the
        // first time gets 1.
        @Suppress("UNCHECKED_CAST")
        domainCounts.merge(domain, 1, PlusBiFunction() as BiFunction<Int, Int, Int>)
    }

    /** Saves the counters where getStats and getTopBlocked read them. */
    @Synchronized
    fun tick() {
        // Rolling the day before saving keeps a stale date from being saved with counts from an
        // earlier day.
        rollDay()
        // apply writes in the background, so the saved values may not be on disk yet when the
        // service stops.
        getSharedPreferences("rift", MODE_PRIVATE).edit()
            .putString("blocked_today_date", today)
            .putInt("ads_today", adsToday)
            .putInt("ads_total", adsTotal)
            .putInt("trackers_today", trackersToday)
            .putInt("trackers_total", trackersTotal)
            .putString("domain_counts", JSONObject(domainCounts as Map<*, *>).toString())
            .apply()
    }

    companion object {
        const val ACTION_STOP = "com.rift.rift.STOP_VPN"
        const val ACTION_DOMAIN_EVENT = "com.rift.rift.DOMAIN_EVENT"
        /**
         * Bit values of the TCP flags byte.
         */
        const val FLAG_FIN = 1
        const val FLAG_SYN = 2
        const val FLAG_RST = 4
        const val FLAG_ACK = 16
        private const val IPPROTO_TCP = 6
        private const val IPPROTO_UDP = 17

        /**
         * Volatile because readLoop's thread reads it and other threads set it.
         */
        @JvmField @Volatile var isRunning = false

        /** Public encrypted-DNS resolvers: reset on 443 and 853 so that apps use the filtered DNS. */
        @JvmField val blockedHosts = setOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "149.112.112.112")

        /** An IPv4 + TCP packet with both checksums. */
        @JvmStatic
        fun buildTcpPacket(srcAddr: ByteArray, dstAddr: ByteArray, srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray): ByteArray {
            // 20 bytes of IPv4 header plus 20 bytes of TCP header without options, then the
            // payload.
            val packet = ByteArray(40 + payload.size)
            // 0x45 means version 4 with a 5-word header.
            packet[0] = 0x45
            writeShort(packet, 2, packet.size)
            // 0x40 in byte 6 sets the Don't Fragment flag.
            packet[6] = 0x40
            packet[8] = 64
            packet[9] = IPPROTO_TCP.toByte()
            srcAddr.copyInto(packet, 12)
            dstAddr.copyInto(packet, 16)
            // Computed while the checksum field is still zero, which the checksum requires.
            writeShort(packet, 10, checksum(packet, 0, 20, 0))
            writeShort(packet, 20, srcPort)
            writeShort(packet, 22, dstPort)
            // writeShort keeps only the low 16 bits, so (seq shr 16) and seq.toInt() write the
            // high and low halves.
            writeShort(packet, 24, (seq shr 16).toInt())
            writeShort(packet, 26, seq.toInt())
            writeShort(packet, 28, (ack shr 16).toInt())
            writeShort(packet, 30, ack.toInt())
            // Data offset 5 words, matching the 20-byte TCP header.
            packet[32] = 0x50
            packet[33] = flags.toByte()
            // The largest window a 16-bit field can advertise, without scaling.
            writeShort(packet, 34, 0xFFFF)
            payload.copyInto(packet, 40)
            // The payload is copied first so the checksum covers it; the checksum field is still
            // zero while it is computed.
            writeShort(packet, 36, transportChecksum(packet, 20))
            return packet
        }

        /** The IPv4 + UDP packet that answers the given one: addresses and ports swapped, the new payload. */
        @JvmStatic
        fun buildUdpReply(packet: ByteArray, ipHeaderLength: Int, payload: ByteArray): ByteArray {
            // Example: a 20-byte IP header and a 30-byte payload give 58 bytes, with a UDP length
            // of 38.
            val reply = ByteArray(ipHeaderLength + 8 + payload.size)
            // Copies the whole request header, including options, TTL and identification, and then
            // changes only what differs.
            packet.copyInto(reply, 0, 0, ipHeaderLength)
            packet.copyInto(reply, 12, 16, 20)
            packet.copyInto(reply, 16, 12, 16)
            writeShort(reply, 2, reply.size)
            // The copied header still holds the request's checksum; clearing it first keeps that
            // value out of the new sum.
            writeShort(reply, 10, 0)
            writeShort(reply, 10, checksum(reply, 0, ipHeaderLength, 0))
            writeShort(reply, ipHeaderLength, readPort(packet, ipHeaderLength + 2))
            writeShort(reply, ipHeaderLength + 2, readPort(packet, ipHeaderLength))
            writeShort(reply, ipHeaderLength + 4, 8 + payload.size)
            payload.copyInto(reply, ipHeaderLength + 8)
            // A UDP checksum of 0 means none, so a computed 0 is sent as 0xFFFF.
            writeShort(reply, ipHeaderLength + 6, transportChecksum(reply, ipHeaderLength).takeIf { it != 0 } ?: 0xFFFF)
            return reply
        }

        @JvmStatic
        fun buildUdpResponse(template: ByteArray, ipHeaderLength: Int, payload: ByteArray): ByteArray =
            buildUdpReply(template, ipHeaderLength, payload)

        /**
         * Reads any big-endian unsigned 16-bit field, not just ports: bytes 0x01 0xBB give 443.
         */
        @JvmStatic
        fun readPort(packet: ByteArray, offset: Int): Int =
            ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

        /**
         * The mask prints a byte such as 0xC8 as 200 instead of -56.
         */
        @JvmStatic
        fun formatAddress(bytes: ByteArray): String = bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }

        /**
         * Big-endian; bits above the low 16 are dropped.
         */
        private fun writeShort(packet: ByteArray, offset: Int, value: Int) {
            packet[offset] = (value shr 8).toByte()
            packet[offset + 1] = value.toByte()
        }

        /** The Internet checksum of data[from, to), starting from the sum given. */
        private fun checksum(data: ByteArray, from: Int, to: Int, initial: Long): Int {
            var sum = initial
            for (i in from until to step 2) {
                // The words are big-endian 16-bit values; an odd final byte is padded with a zero
                // low byte.
                sum += ((data[i].toInt() and 0xFF) shl 8) + if (i + 1 < to) data[i + 1].toInt() and 0xFF else 0
            }
            // Folds carries back in: 0x12345 becomes 0x2345 + 1 = 0x2346, whose complement 0xDCB9
            // is returned.
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.inv().toInt() and 0xFFFF
        }

        /** The TCP or UDP checksum: the pseudo-header, then the segment after the IP header. */
        private fun transportChecksum(packet: ByteArray, ipHeaderLength: Int): Int {
            // The pseudo-header sum is the protocol number plus the segment length, which is the
            // packet size minus the IP header.
            var pseudo = (packet[9].toLong() and 0xFF) + packet.size - ipHeaderLength
            // Bytes 12–19 are the source and destination addresses, added as four 16-bit words.
            for (i in 12 until 20 step 2) pseudo += readPort(packet, i)
            return checksum(packet, ipHeaderLength, packet.size, pseudo)
        }
    }
}
