/*
 * Suggests arguments for the aurajoin command: the first from a fixed subcommand list, the second
 * only after "preview", from the sequence manager's names; any other position gets nothing.
 */
package net.brinotor.aurajoin.command

import net.brinotor.aurajoin.AuraJoinPlugin

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

class AuraJoinTabCompleter(private val plugin: AuraJoinPlugin) : TabCompleter {
    // The subcommands AuraJoinCommand handles, aliases included.
    private val subcommands = listOf("help", "info", "about", "reload", "preview", "list")

    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String> =
        when {
            // Matching is a case-insensitive prefix test, so "RE" leaves only "reload".
            args.size == 1 -> subcommands.filter { it.startsWith(args[0], ignoreCase = true) }
            // Only preview takes a second argument, a sequence name.
            args.size == 2 && args[0].equals("preview", ignoreCase = true) ->
                plugin.sequenceManager.sequenceNames().filter { it.startsWith(args[1], ignoreCase = true) }
            else -> emptyList()
        }
}
