// Stand-in for the GAIA client library's publication plumbing; not the real thing.
package com.qualcomm.qti.gaiaclient.core.publications.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

interface Subscriber

/** A publisher reaches subscribers only while registered with the publication manager. */
abstract class Publisher {
    @Volatile internal var manager: PublicationManager? = null
}

class PublicationManager internal constructor() {
    private val subscribers = CopyOnWriteArrayList<Subscriber>()

    fun subscribe(subscriber: Subscriber) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unsubscribe(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    fun register(publisher: Publisher) {
        publisher.manager = this
    }

    fun unregister(publisher: Publisher) {
        if (publisher.manager === this) publisher.manager = null
    }

    /** Posts [action] to the main thread for the [type] subscribers subscribed now (and still then). */
    internal fun <T : Subscriber> publish(type: Class<T>, action: (T) -> Unit) {
        val targets = subscribers.filter(type::isInstance)
        if (targets.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            targets.forEach { if (it in subscribers) action(type.cast(it)) }
        }
    }

    internal fun clear() = subscribers.clear()
}
