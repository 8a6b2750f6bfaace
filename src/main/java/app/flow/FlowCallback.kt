package app.flow

import app.target.FlowTarget
import kotlinx.coroutines.flow.FlowCollector

/** Collector that hands each value on to its target; id tells the service's collectors apart. */
class FlowCallback(val id: Int, private val target: FlowTarget) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        target.onValue(value)
    }
}
