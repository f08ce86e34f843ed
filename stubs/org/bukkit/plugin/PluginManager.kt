// Stand-in for Paper's PluginManager: it finds a listener's @EventHandler methods and calls them.
package org.bukkit.plugin

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import java.lang.reflect.Method

class PluginManager {
    private class Handler(val plugin: JavaPlugin, val listener: Listener, val method: Method, val info: EventHandler)

    private val handlers = mutableListOf<Handler>()

    /** Names of the enabled plug-ins; the stand-in server adds PlaceholderAPI here when asked. */
    val enabled = mutableSetOf<String>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        for (method in listener.javaClass.methods) {
            handlers += Handler(plugin, listener, method, method.getAnnotation(EventHandler::class.java) ?: continue)
        }
    }

    fun isPluginEnabled(name: String) = name in enabled

    // Lowest priority first; a handler that ignores cancelled events is skipped once one is cancelled.
    fun <T : Event> callEvent(event: T): T {
        for (handler in handlers.filter { it.method.parameterTypes[0].isInstance(event) }.sortedBy { it.info.priority }) {
            if (handler.info.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) continue
            handler.method.invoke(handler.listener, event)
        }
        return event
    }

    internal fun unregister(plugin: JavaPlugin) = handlers.removeAll { it.plugin === plugin }
}
