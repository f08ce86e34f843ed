/*
 * Turns MiniMessage markup into Adventure components and sends them to command senders. Each
 * message is either a literal text shown after the fixed AuraJoin prefix or a config message
 * looked up by key with placeholders filled in.
 */
package net.brinotor.aurajoin.util

import net.brinotor.aurajoin.AuraJoinPlugin
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.command.CommandSender

object MessageUtil {

    /**
     * The prefix ends in <gray>, so appended text is gray unless it sets its own colour.
     */
    const val PREFIX = "<dark_gray>[<gradient:#6c63ff:#a29bfe>AuraJoin</gradient><dark_gray>] <gray>"

    private val miniMessage = MiniMessage.miniMessage()

    fun parse(message: String): Component = miniMessage.deserialize(message)

    fun prefixed(message: String): Component = parse(PREFIX + message)

    fun send(sender: CommandSender, message: String) {
        sender.sendMessage(prefixed(message))
    }

    fun noPermission(sender: CommandSender) {
        send(sender, "You do not have permission.")
    }

    /**
     * Unlike the literal overload, this one adds no prefix. Whatever the config text contains is
     * parsed as it stands.
     */
    fun send(plugin: AuraJoinPlugin, sender: CommandSender, key: String, placeholders: Map<String, String> = emptyMap()) {
        sender.sendMessage(parse(plugin.configManager.message(key, placeholders)))
    }

    fun noPermission(plugin: AuraJoinPlugin, sender: CommandSender) {
        send(plugin, sender, "no-permission")
    }
}
