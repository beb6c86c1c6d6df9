package com.fendator.capacitor.plugin.parse.permission

/**
 * Checks and requests the permission to post notifications.
 */
interface NotificationPermissionRequester {
    fun isPermissionGranted(): Boolean

    /**
     * Only starts the request. Its outcome is not returned here.
     */
    fun firePermissionRequest()
}
