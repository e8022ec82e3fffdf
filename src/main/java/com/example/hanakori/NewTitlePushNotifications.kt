package com.example.hanakori

import android.content.Context
import hanakori.stub.push.PushMessagingStub

/**
 * Subscribes to, or leaves, the push topic of newly added titles.
 */
object NewTitlePushNotifications {
    private const val TOPIC = "new_titles"

    fun configure(context: Context, enabled: Boolean) {
        if (enabled) PushMessagingStub.subscribe(context, TOPIC) else PushMessagingStub.unsubscribe(context, TOPIC)
    }
}
