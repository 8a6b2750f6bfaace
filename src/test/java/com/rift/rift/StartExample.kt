/*
 * Plays out one whole session with MainActivity and RiftVpnService, printing each result rather
 * than asserting it. It calls startVpn, accepts the consent activity, and builds the service from
 * the intent the activity started. It sends one DNS query for a blocked name and one for an
 * allowed name through the tunnel file, then waits so the counters get saved. Finally it reads
 * stats and the top blocked names, then stops the service.
 */
package com.rift.rift

import android.app.Activity
import android.content.Context
import java.io.File
import messaging.EventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the app as the Flutter side and the device drive it, played by the stand-ins of
 * DeviceStandIns.kt. Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class StartExample {
    @Test
    fun start() {
        ShadowTunBuilder.tunFile = File.createTempFile("tun", null).apply { deleteOnExit() }
        val tun = Tun(ShadowTunBuilder.tunFile)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.eventSink = EventEmitter { println("event: $it") }
        activity.getSharedPreferences("rift", Context.MODE_PRIVATE).edit().putString("upstream_dns", "127.0.0.1").commit()

        println("startVpn: " + activity.call("startVpn").value)
        // The consent result is delivered by hand, which lets the activity go on to start the
        // service.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(RiftVpnService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1).get()
        println("isRunning: " + activity.call("isRunning").value)

        LoopbackResolver().use {
            for ((id, name) in listOf("doubleclick.net", "example.org").withIndex()) {
                tun.write(dnsQuery(name, id))
                val answer = tun.read()
                // Byte 35 is the low byte of the answer count. When it is zero there is no record,
                // and otherwise the address is the last four bytes.
                val address = if (answer[35].toInt() == 0) "none" else RiftVpnService.formatAddress(answer.copyOfRange(answer.size - 4, answer.size))
                // Byte 31 is the second DNS flags byte, whose low four bits are the rcode.
                println("answer for $name: rcode ${answer[31].toInt() and 0x0F}, address $address")
            }
        }
        // Waits out one tick of the service, which saves its counters.
        repeat(60) {
            // 60 rounds of 100 ms give about 6 s, idling the main looper so that work posted to it
            // runs.
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        println("getStats: " + activity.call("getStats").value)
        println("getTopBlocked: " + activity.call("getTopBlocked").value)

        activity.call("stopVpn")
        // The STOP_VPN intent is only recorded, so it is passed to onStartCommand by hand.
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 2)
        println("isRunning: " + activity.call("isRunning").value)
    }
}
