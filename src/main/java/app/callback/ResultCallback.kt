package app.callback

import kotlinx.coroutines.channels.ProducerScope

/** Sends each result it is given into its channel; id tells the service's callbacks apart. */
class ResultCallback(val id: Int, private val channel: ProducerScope<Any?>) {
    fun onResult(result: Any?) {
        channel.trySend(result)
    }
}
