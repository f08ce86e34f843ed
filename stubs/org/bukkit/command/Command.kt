// Stand-in for the Paper 1.21 command API (org.bukkit.command): senders print what they are shown
// and keep it in [CommandSender.seen].
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

fun Component.plain(): String = PlainTextComponentSerializer.plainText().serialize(this)

interface CommandSender : Audience {
    val name: String
    val seen: MutableList<String>

    fun hasPermission(permission: String): Boolean

    fun show(line: String) {
        seen += line
        println("[$name] $line")
    }
}

class ConsoleCommandSender : CommandSender {
    override val name = "CONSOLE"
    override val seen = mutableListOf<String>()

    override fun hasPermission(permission: String) = true

    override fun sendMessage(message: Component) = show(message.plain())
}

open class Command(val name: String)

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String>?
}

class PluginCommand(name: String) : Command(name) {
    private var executor: CommandExecutor? = null
    var tabCompleter: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /**
     * Skips Bukkit's permission check and usage message; with no executor this gives false.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>) =
        executor?.onCommand(sender, this, label, args) ?: false

    /**
     * A missing completer or null result gives an empty list here, while Bukkit falls back to
     * online player names.
     */
    fun tabComplete(sender: CommandSender, label: String, args: Array<String>) =
        tabCompleter?.onTabComplete(sender, this, label, args).orEmpty()
}
