/*
 * Checks the helper functions with fakes. serviceFlow must hand each value to its target in order.
 * relayChannel must re-emit what a channel producer sends. requestActivityPermission must deliver
 * the backend's result and unregister its callback when the flow closes. The AndroidCompat
 * wrappers must return what the platform APIs give.
 */
package app.filter

import android.app.Activity
import android.app.NotificationManager
import android.graphics.ColorSpace
import android.view.View
import app.callback.ResultCallback
import app.permission.PermissionRequester
import app.request.ActivityRequest
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import views.HostView

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun serviceFlowHandsEachValueToItsTarget() = runBlocking {
        val values = mutableListOf<Any?>()
        // The null in the flow must reach the target as a value, not be skipped.
        serviceFlow(flowOf(1, "two", null)) { values.add(it) }
        assertEquals(listOf(1, "two", null), values)
    }

    @OptIn(InternalCoroutinesApi::class)
    @Test
    fun relayChannelEmitsWhatTheProducerSends() = runBlocking {
        // relayChannel takes a ChannelFlow, so the channelFlow result is cast to it, which needs
        // the internal-API opt-in.
        val producer = channelFlow<Any?> { send("a"); send("b") } as ChannelFlow<Any?>
        val relayed = flow { relayChannel(this, producer, this@runBlocking) }.toList()
        assertEquals(listOf("a", "b"), relayed)
    }

    @Test
    fun requestActivityPermissionSendsTheResultThenUnregisters() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val registered = mutableListOf<ResultCallback>()
        // This backend answers at once during registration, so the result is sent before
        // registration returns.
        val requester = PermissionRequester(object : PermissionRequester.Backend {
            override fun register(activity: Activity, request: ActivityRequest, callback: ResultCallback) {
                registered.add(callback)
                callback.onResult("granted")
            }

            override fun unregister(callback: ResultCallback) {
                registered.remove(callback)
            }
        })
        // first() cancels the channelFlow after the first value, and closing it is what runs
        // PermissionCallback's unregister.
        val result = channelFlow<Any?> { requestActivityPermission(requester, activity, this) }.first()
        assertEquals("granted", result)
        // An empty list shows the callback that was registered has been removed.
        assertEquals(emptyList<ResultCallback>(), registered)
    }

    @Test
    fun androidCompatCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertEquals(NotificationManager.IMPORTANCE_LOW, AndroidCompat.createVpnChannel().importance)
        assertSame(ColorSpace.get(ColorSpace.Named.SRGB), AndroidCompat.srgbColorSpace())
        // The language range is lowercased, so "en-US" reads back as "en-us".
        assertEquals("en-us", AndroidCompat.languageRange("en-US").range)
        val view = HostView(activity)
        AndroidCompat.makeImportantForAutofill(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
        AndroidCompat.doNothing()
    }
}
