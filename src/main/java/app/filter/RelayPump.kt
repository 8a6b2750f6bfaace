/*
 * Moves data between coroutine plumbing and sockets. relayPump drains a session's outgoing queue
 * into its socket, and relayChannel runs a ChannelFlow producer and re-emits its elements.
 * requestActivityPermission registers a result callback and holds its producer open until the
 * channel is closed.
 */
package app.filter

import android.app.Activity
import app.callback.ResultCallback
import app.permission.PermissionCallback
import app.permission.PermissionRequester
import app.request.ActivityRequest
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow

suspend fun relayPump(session: TcpSession, socket: Socket) {
    val iterator = session.outQueue.iterator()
    // The loop ends once the queue has no next element, as happens after tcpRelay closes it during
    // teardown.
    while (iterator.hasNext()) {
        try {
            socket.getOutputStream().write(iterator.next())
            socket.getOutputStream().flush()
        } catch (e: Exception) {
            // The first failed write or flush stops the pump, and items left in the queue are not
            // sent.
            break
        }
    }
}

@OptIn(InternalCoroutinesApi::class)
suspend fun relayChannel(collector: FlowCollector<Any?>, flow: ChannelFlow<Any?>, scope: CoroutineScope) {
    // Starts the producer in the given scope and consumes its channel into the collector
    collector.emitAll(flow.produceImpl(scope))
}

suspend fun requestActivityPermission(requester: PermissionRequester, activity: Activity, channel: ProducerScope<Any?>) {
    val callback = ResultCallback(1, channel)
    requester.backend.register(activity, ActivityRequest(), callback)
    // Suspends until the channel closes, then runs the PermissionCallback block.
    channel.awaitClose(PermissionCallback(requester, callback))
}
