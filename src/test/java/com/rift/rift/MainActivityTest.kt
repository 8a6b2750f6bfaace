/*
 * Drives MainActivity through its method channel with the call helper and checks the replies, the
 * started activities and services, and the stored preferences. Each test starts with no
 * BlocklistStore and with isRunning false, so earlier tests leave no trace in the singleton or the
 * running flag. The store is rebuilt from the preferences each test writes. Broadcast tests
 * deliver intents by running the main looper before they check the event sink.
 */
package com.rift.rift

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.filter.BlocklistStore
import app.filter.MethodCallHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import views.KeyHandledCallback

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Clearing the singleton makes the next getInstance build a store from this test's
        // preferences.
        BlocklistStore.instance = null
        RiftVpnService.isRunning = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun prefs(name: String) = activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun startVpnAsksForConsentThenStartsTheService() {
        // Unless setPrepareResult(null) is called, VpnService.prepare returns a consent intent, so
        // startVpn opens the consent screen instead of starting the service.
        assertEquals("permission_requested", activity.call("startVpn").value)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.vpnRequestCode, consent.requestCode)
        assertEquals(null, shadowOf(activity).nextStartedService)
        // Returning RESULT_OK with the VPN request code runs onActivityResult, which starts the
        // service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(RiftVpnService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun startVpnWithConsentGivenStartsAtOnce() {
        ShadowVpnService.setPrepareResult(null)
        assertEquals("started", activity.call("startVpn").value)
        assertEquals(RiftVpnService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun isRunningAndNeedsVpnExplanation() {
        assertEquals(false, activity.call("isRunning").value)
        assertEquals(true, activity.call("needsVpnExplanation").value)
        RiftVpnService.isRunning = true
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, activity.call("isRunning").value)
        assertEquals(false, activity.call("needsVpnExplanation").value)
    }

    @Test
    fun getStatsReadsZeroForTodayOnAStaleDay() {
        prefs("rift").edit().putString("blocked_today_date", "2000-01-01").putInt("ads_today", 4)
            .putInt("ads_total", 9).putInt("trackers_today", 2).putInt("trackers_total", 5).commit()
        // A stored date other than today reads as zero for the daily counts, while the totals are
        // kept.
        assertEquals(mapOf("ads_today" to 0, "ads_total" to 9, "trackers_today" to 0, "trackers_total" to 5), activity.call("getStats").value)
    }

    @Test
    fun userBlocklistIsNormalisedSavedAndListed() {
        // Input is trimmed and lowercased before it is saved.
        activity.call("addBlock", "  Ads.Example.COM ")
        val store = BlocklistStore.factory.getInstance(activity)
        assertTrue("ads.example.com" in store.blocked)
        assertEquals(listOf("ads.example.com"), activity.call("getUserBlocklist").value)
        activity.call("removeBlock", "ads.example.com")
        assertFalse("ads.example.com" in store.blocked)
        assertEquals(emptyList<String>(), activity.call("getUserBlocklist").value)
    }

    @Test
    fun userWhitelistWinsOverTheBlocklistUntilRemoved() {
        activity.call("addBlock", "mine.example")
        // A whitelisted name is taken out of blocked even when the user also blocked it; removing
        // it from the whitelist puts it back.
        activity.call("addWhitelist", " MINE.example")
        val store = BlocklistStore.factory.getInstance(activity)
        assertFalse("mine.example" in store.blocked)
        assertEquals(listOf("mine.example"), activity.call("getUserWhitelist").value)
        activity.call("removeWhitelist", "mine.example")
        assertTrue("mine.example" in store.blocked)
        assertEquals(emptyList<String>(), activity.call("getUserWhitelist").value)
    }

    @Test
    fun getTopBlockedOrdersByCountAndKeepsAHundred() {
        val counts = JSONObject()
        // Counts 1 to 150. After the highest 100 are kept, the last one is 150 − 99 = 51.
        for (i in 1..150) counts.put("d$i.example", i)
        prefs("rift").edit().putString("domain_counts", counts.toString()).commit()
        val top = activity.call("getTopBlocked").value as List<*>
        assertEquals(100, top.size)
        assertEquals(mapOf("domain" to "d150.example", "count" to 150), top[0])
        assertEquals(51, (top[99] as Map<*, *>)["count"])

        // An entry whose count is not a number is left out, and the others still appear, sorted by
        // count.
        prefs("rift").edit().putString("domain_counts", "{\"a.example\":3,\"b.example\":\"x\",\"c.example\":5}").commit()
        assertEquals(listOf(mapOf("domain" to "a.example", "count" to 3)), activity.call("getTopBlocked").value)
        // Text that is not valid JSON gives an empty list instead of an error.
        prefs("rift").edit().putString("domain_counts", "{").commit()
        assertEquals(emptyList<Any>(), activity.call("getTopBlocked").value)
    }

    @Test
    fun anotherMethodIsNotImplemented() {
        // Any method name the handler does not know gets notImplemented.
        assertTrue(activity.call("reboot").notImplemented)
    }

    @Test
    fun bundledListsLoadThenTheUserLists() {
        // User lists are read from the "rift_blocklist" preferences: the blocklist entry is added
        // to blocked and the whitelist entry is taken out of it.
        prefs("rift_blocklist").edit().putStringSet("user_blocklist", setOf("mine.example"))
            .putStringSet("user_whitelist", setOf("doubleclick.net")).commit()
        val store = BlocklistStore.factory.getInstance(activity)
        assertEquals(setOf("google-analytics.com", "app-measurement.com", "scorecardresearch.com"), store.trackers)
        assertEquals(setOf("googleadservices.com", "adservice.google.com", "ads.yahoo.com", "google-analytics.com",
            "app-measurement.com", "scorecardresearch.com", "pagead2.googlesyndication.com", "mine.example"), store.blocked)
    }

    @Test
    fun domainBroadcastsReachTheEventSink() {
        val events = mutableListOf<Any?>()
        activity.eventSink = messaging.EventEmitter { events.add(it) }
        val intent = Intent(RiftVpnService.ACTION_DOMAIN_EVENT).setPackage(activity.packageName)
        // A broadcast without a domain produces no event, so only the second one reaches the sink.
        activity.sendBroadcast(Intent(intent).putExtra("blocked", true))
        activity.sendBroadcast(Intent(intent).putExtra("domain", "doubleclick.net").putExtra("blocked", true))
        // Broadcasts are delivered on the main looper and reach the sink only when it runs.
        ShadowLooper.idleMainLooper()
        assertEquals(1, events.size)
        val event = events[0] as Map<*, *>
        // Missing extras read as defaults: tracker false and app an empty string.
        assertEquals(listOf("doubleclick.net", true, false, ""), listOf(event["domain"], event["blocked"], event["tracker"], event["app"]))
        assertTrue(event["ts"] is Long)
    }

    @Test
    fun keyEventReplyReachesTheCallback() {
        val handled = mutableListOf<Boolean>()
        // A handler wrapping a handler built around the callback; reply passes on "handled", and a
        // missing key or a null reply counts as false.
        val listener = MethodCallHandler(MethodCallHandler(KeyHandledCallback { handled.add(it) }))
        listener.reply(JSONObject("{\"handled\":true}"))
        listener.reply(JSONObject("{}"))
        listener.reply(null)
        assertEquals(listOf(true, false, false), handled)
    }
}
