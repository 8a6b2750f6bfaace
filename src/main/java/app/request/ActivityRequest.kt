package app.request

/** A request for an activity's result, registered with a PermissionRequester's backend. */
class ActivityRequest
