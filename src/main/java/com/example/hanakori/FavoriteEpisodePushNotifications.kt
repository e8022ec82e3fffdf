package com.example.hanakori

import android.content.Context
import hanakori.stub.push.PushMessagingStub

/**
 * Subscribes to, or leaves, the push topic of new episodes of favourite titles.
 */
object FavoriteEpisodePushNotifications {
    private const val TOPIC = "favorite_episodes"

    fun configure(context: Context, enabled: Boolean) {
        if (enabled) PushMessagingStub.subscribe(context, TOPIC) else PushMessagingStub.unsubscribe(context, TOPIC)
    }
}
