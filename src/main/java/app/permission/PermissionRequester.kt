package app.permission

import android.app.Activity
import app.callback.ResultCallback
import app.request.ActivityRequest

/** Asks for a permission through the backend that its creator hands in. */
class PermissionRequester(val backend: Backend) {
    interface Backend {
        fun register(activity: Activity, request: ActivityRequest, callback: ResultCallback)

        fun unregister(callback: ResultCallback)
    }
}
