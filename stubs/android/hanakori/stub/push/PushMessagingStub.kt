/*
 * Stand-in for the push-messaging service, which is not to be had here. It only records the topic
 * subscriptions: in memory (subscribedTopics) and in the "push_stub" SharedPreferences (key
 * "topics"), so that a test can read them.
 */
package hanakori.stub.push

import android.content.Context

object PushMessagingStub {
    val subscribedTopics: MutableSet<String> = mutableSetOf()

    fun subscribe(context: Context, topic: String) = save(context) { it.add(topic) }

    fun unsubscribe(context: Context, topic: String) = save(context) { it.remove(topic) }

    @Synchronized
    private fun save(context: Context, change: (MutableSet<String>) -> Unit) {
        change(subscribedTopics)
        context.getSharedPreferences("push_stub", Context.MODE_PRIVATE).edit()
            .putStringSet("topics", subscribedTopics.toSet())
            .apply()
    }
}
