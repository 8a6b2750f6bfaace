/*
 * Drives RiftVpnService under Robolectric, with the tunnel backed by a temp file that the test
 * reads and writes through Tun, and checks its packet builders, DNS blocking and forwarding, UDP
 * and TCP relaying, saved counters and stopping. setUp must run before start(), because the
 * service picks up the tunnel file and the upstream DNS preference when it starts. Events the
 * service sends through MainActivity.eventSink collect in events, and event() waits for exactly
 * one of them. tearDown clears the static running flag and cancels the service scope, so no state
 * leaks into the next test.
 */
package com.rift.rift

import android.content.Context
import android.content.Intent
import app.filter.BlocklistStore
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class RiftVpnServiceTest {
    private val loopback = InetAddress.getLoopbackAddress().address
    private lateinit var activity: MainActivity
    private lateinit var service: RiftVpnService
    private lateinit var tun: Tun
    private val events = mutableListOf<Map<*, *>>()

    @Before
    fun setUp() {
        // Clears the shared blocklist instance so that each test starts without one left by an
        // earlier test.
        BlocklistStore.instance = null
        ShadowTunBuilder.tunFile = File.createTempFile("tun", null).apply { deleteOnExit() }
        tun = Tun(ShadowTunBuilder.tunFile)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.eventSink = messaging.EventEmitter { events.add(it as Map<*, *>) }
        // Points upstream DNS at loopback, so a forwarded query reaches the LoopbackResolver that
        // a test opens.
        activity.getSharedPreferences("rift", Context.MODE_PRIVATE).edit().putString("upstream_dns", "127.0.0.1").commit()
    }

    private fun start() {
        service = Robolectric.buildService(RiftVpnService::class.java, Intent()).create().startCommand(0, 1).get()
    }

    @After
    fun tearDown() {
        // isRunning is static and would otherwise stay true into the next test.
        RiftVpnService.isRunning = false
        if (::service.isInitialized) service.scope.cancel()
    }

    /** The one event that the service broadcast, as the Flutter side received it. */
    private fun event(): List<Any?> {
        // Polls for up to 5 s and idles the main looper each round, so events posted to the main
        // thread reach the sink.
        val deadline = System.currentTimeMillis() + 5000
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // single() fails on zero events as well as on more than one.
        return events.map { listOf(it["domain"], it["blocked"], it["tracker"]) }.single()
    }

    private fun tcp(port: Int, seq: Long, flags: Int, payload: ByteArray = byteArrayOf(), host: ByteArray = loopback) =
        RiftVpnService.buildTcpPacket(DEVICE, host, 50000, port, seq, 0, flags, payload)

    /**
     * Joins two 16-bit reads into one unsigned 32-bit number, so 0xFFFFFFFF reads back as
     * 4294967295 and not as -1.
     */
    private fun seqOf(packet: ByteArray, offset: Int) =
        (RiftVpnService.readPort(packet, offset).toLong() shl 16) or RiftVpnService.readPort(packet, offset + 2).toLong()

    /** The one's-complement sum of 16-bit words: 0xFFFF over a part whose checksum is right. */
    private fun onesSum(data: ByteArray, from: Int, to: Int, start: Long = 0): Long {
        var sum = start
        for (i in from until to step 2) sum += RiftVpnService.readPort(data, i)
        // Folds carries back into the low 16 bits, as the one's-complement sum requires.
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum
    }

    /**
     * The TCP/UDP pseudo-header sum: source and destination addresses (bytes 12 to 20), the
     * protocol byte and the segment length after a 20-byte IP header.
     */
    private fun pseudoHeader(packet: ByteArray) = onesSum(packet, 12, 20, packet[9].toLong() + packet.size - 20)

    @Test
    fun packetBuildersWriteAddressesPortsLengthsAndChecksums() {
        val tcp = RiftVpnService.buildTcpPacket(loopback, DEVICE, 443, 50000, 0xFFFFFFFFL, 7, 0x12, "data".toByteArray())
        // 44 = 20 IP header + 20 TCP header + 4 bytes of "data".
        assertEquals(44, RiftVpnService.readPort(tcp, 2))
        assertEquals("127.0.0.1>10.111.0.2", RiftVpnService.formatAddress(tcp.copyOfRange(12, 16)) + ">" + RiftVpnService.formatAddress(tcp.copyOfRange(16, 20)))
        assertEquals(listOf(443, 50000, 0x12), listOf(RiftVpnService.readPort(tcp, 20), RiftVpnService.readPort(tcp, 22), tcp[33].toInt()))
        assertEquals(listOf(0xFFFFFFFFL, 7L), listOf(seqOf(tcp, 24), seqOf(tcp, 28)))
        assertEquals(0xFFFF, onesSum(tcp, 0, 20).toInt())
        assertEquals(0xFFFF, onesSum(tcp, 20, tcp.size, pseudoHeader(tcp)).toInt())

        val query = dnsQuery("a.example", 1)
        val reply = RiftVpnService.buildUdpResponse(query, 20, "answer".toByteArray())
        assertArrayEquals(query.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        assertArrayEquals(query.copyOfRange(16, 20), reply.copyOfRange(12, 16))
        // The reply swaps the query's ports. 14 = 8 UDP header + 6 bytes of "answer", and the
        // total is 20 + 14 = 34.
        assertEquals(listOf(53, 40001, 14, 34), listOf(RiftVpnService.readPort(reply, 20), RiftVpnService.readPort(reply, 22), RiftVpnService.readPort(reply, 24), RiftVpnService.readPort(reply, 2)))
        assertEquals(0xFFFF, onesSum(reply, 0, 20).toInt())
        assertEquals(0xFFFF, onesSum(reply, 20, reply.size, pseudoHeader(reply)).toInt())
    }

    @Test
    fun blockedNameIsAnsweredCountedAndReported() {
        start()
        assertTrue(RiftVpnService.isRunning)
        tun.write(dnsQuery("Google-Analytics.com", 7))
        val answer = tun.read()
        // The answer goes back from port 53 to the query's port 40007.
        assertEquals(listOf(53, 40007), listOf(RiftVpnService.readPort(answer, 20), RiftVpnService.readPort(answer, 22)))
        // Same id, a response, NXDOMAIN, one question and no records.
        assertEquals(listOf(0, 7, 0x81, 0x83, 0, 1, 0, 0, 0, 0, 0, 0), answer.copyOfRange(28, 40).map { it.toInt() and 0xFF })
        // The reported name is lower-cased, and it counts both as blocked and as a tracker.
        assertEquals(listOf("google-analytics.com", true, true), event())
    }

    @Test
    fun allowedNameIsForwardedAndItsAnswerWrittenBack() {
        LoopbackResolver().use {
            start()
            tun.write(dnsQuery("example.org", 9))
            val answer = tun.read()
            assertEquals(listOf(53, 40009), listOf(RiftVpnService.readPort(answer, 20), RiftVpnService.readPort(answer, 22)))
            // 0x81 0x80 marks a response with rcode 0, unlike the 0x83 of a blocked name.
            assertEquals(listOf(0, 9, 0x81, 0x80), answer.copyOfRange(28, 32).map { it.toInt() and 0xFF })
            // The record's address is the one LoopbackResolver gives, found in the last four
            // bytes.
            assertArrayEquals(byteArrayOf(127, 0, 0, 7), answer.copyOfRange(answer.size - 4, answer.size))
        }
        assertEquals(listOf("example.org", false, false), event())
    }

    @Test
    fun otherDatagramsAreRelayedBothWays() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { echo ->
            start()
            // Port 40100 to a port other than 53, so the datagram is relayed and not handled as
            // DNS.
            tun.write(udp(DEVICE, loopback, 40100, echo.localPort, "ping".toByteArray()))
            val packet = DatagramPacket(ByteArray(64), 64)
            echo.receive(packet)
            assertEquals("ping", String(packet.data, 0, packet.length))
            echo.send(DatagramPacket("pong".toByteArray(), 4, packet.socketAddress))
            val reply = tun.read()
            assertEquals(listOf(echo.localPort, 40100), listOf(RiftVpnService.readPort(reply, 20), RiftVpnService.readPort(reply, 22)))
            // The payload starts after 20 bytes of IP header and 8 bytes of UDP header.
            assertEquals("pong", String(reply, 28, reply.size - 28))
        }
    }

    @Test
    fun tcpIsRelayedThroughHandshakeDataAndClose() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                server.accept().use { connection ->
                    val buffer = ByteArray(64)
                    val size = connection.getInputStream().read(buffer)
                    connection.getOutputStream().write(buffer, 0, size)
                }
            }
            start()
            tun.write(tcp(server.localPort, 1000, RiftVpnService.FLAG_SYN))
            val synAck = tun.read()
            assertEquals(RiftVpnService.FLAG_SYN or RiftVpnService.FLAG_ACK, synAck[33].toInt())
            // The SYN-ACK acknowledges 1001 = the SYN's sequence 1000 + 1.
            assertEquals(1001L, seqOf(synAck, 28))
            // Data and the device's FIN in one segment: acknowledged past both.
            tun.write(tcp(server.localPort, 1001, RiftVpnService.FLAG_ACK or RiftVpnService.FLAG_FIN, "hello".toByteArray()))
            // The ACK, the echoed data and the FIN may come in any order, so each one is picked
            // out by its shape.
            val packets = List(3) { tun.read() }
            val ack = packets.single { it.size == 40 && it[33].toInt() == RiftVpnService.FLAG_ACK }
            // 1007 = 1001 + 5 bytes of "hello" + 1 for the FIN.
            assertEquals(1007L, seqOf(ack, 28))
            assertEquals("hello", String(packets.single { it.size > 40 }.copyOfRange(40, 45)))
            val fin = packets.single { it[33].toInt() and RiftVpnService.FLAG_FIN != 0 }
            // The FIN's sequence is the SYN-ACK's + 1 for its SYN + 5 echoed bytes. It is masked
            // to 32 bits, so a wrap past 0xFFFFFFFF still matches.
            assertEquals(seqOf(synAck, 24) + 6 and 0xFFFFFFFFL, seqOf(fin, 24))
        }
    }

    @Test
    fun resolverHostOn443IsResetWithoutAConnection() {
        start()
        tun.write(tcp(443, 5000, RiftVpnService.FLAG_SYN, host = byteArrayOf(1, 1, 1, 1)))
        val reset = tun.read()
        assertEquals(RiftVpnService.FLAG_RST or RiftVpnService.FLAG_ACK, reset[33].toInt())
        assertEquals(5001L, seqOf(reset, 28))
        assertTrue(service.tcpSessions.isEmpty())
    }

    @Test
    fun tickSavesTheCountersThatGetStatsAndGetTopBlockedRead() {
        // The stored date is not today's, so the daily counters restart. ads_today goes 5 → 2 for
        // the two blocked names, ads_total goes 7 → 9, trackers_today goes 2 → 0 and
        // trackers_total stays 3. doubleclick.net's count goes 4 → 5.
        activity.getSharedPreferences("rift", Context.MODE_PRIVATE).edit().putString("blocked_today_date", "2000-01-01")
            .putInt("ads_today", 5).putInt("ads_total", 7).putInt("trackers_today", 2).putInt("trackers_total", 3)
            .putString("domain_counts", "{\"doubleclick.net\":4}").commit()
        start()
        tun.write(dnsQuery("doubleclick.net", 1))
        tun.read()
        tun.write(dnsQuery("ads.yahoo.com", 2))
        tun.read()
        // Calls tick directly, so the counters are saved without waiting for the service's own
        // timer.
        service.tick()
        assertEquals(mapOf("ads_today" to 2, "ads_total" to 9, "trackers_today" to 0, "trackers_total" to 3), activity.call("getStats").value)
        assertEquals(listOf(mapOf("domain" to "doubleclick.net", "count" to 5), mapOf("domain" to "ads.yahoo.com", "count" to 1)),
            activity.call("getTopBlocked").value)
    }

    @Test
    fun stopVpnEndsTheVpn() {
        start()
        assertEquals(true, activity.call("isRunning").value)
        activity.call("stopVpn")
        // stopVpn starts the service with a STOP_VPN intent. Robolectric only records it, so the
        // test hands it to onStartCommand itself.
        val stop = shadowOf(activity).nextStartedService
        assertEquals("com.rift.rift.STOP_VPN", stop.action)
        service.onStartCommand(stop, 0, 2)
        assertFalse(RiftVpnService.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(false, activity.call("isRunning").value)
    }
}
