package app.filter

import app.flow.FlowCallback
import app.target.FlowTarget
import com.rift.rift.RiftVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive

suspend fun serviceLoop(service: RiftVpnService, scope: CoroutineScope) {
    // Cancellation is seen only between ticks, so a running tick always finishes.
    while (scope.isActive) {
        awaitTick()
        service.tick()
    }
}

/** One tick of the service: the time between two saves of its counters. */
suspend fun awaitTick() {
    delay(5_000)
}

suspend fun serviceFlow(flow: Flow<Any?>, target: FlowTarget) {
    flow.collect(FlowCallback(5, target))
}
