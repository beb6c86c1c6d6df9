package com.lanroZo

import androidx.core.app.NotificationCompat

/**
 * Everything needed to post one push notification.
 */
data class PushNotificationViewModel(
    val notificationId: Int,
    val title: String,
    val alert: String,
    val color: Int,
    val style: NotificationCompat.Style,
    val contentIntentRequestCode: Int,
    val deleteIntentRequestCode: Int,
    val channelId: String,
    val channelName: String,
)
