package app.permission

import app.callback.ResultCallback

/** Run when the result channel closes: unregisters the callback from the requester's backend. */
class PermissionCallback(private val requester: PermissionRequester, private val callback: ResultCallback) : () -> Unit {
    override fun invoke() {
        requester.backend.unregister(callback)
    }
}
