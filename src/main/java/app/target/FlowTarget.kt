package app.target

/** Receives each value of a flow that serviceFlow collects. */
fun interface FlowTarget {
    fun onValue(value: Any?)
}
