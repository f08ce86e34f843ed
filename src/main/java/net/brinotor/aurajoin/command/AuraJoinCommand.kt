/*
 * Handles the /aurajoin command by dispatching on its first argument. Subcommand names are matched
 * case-insensitively, and a missing or unknown one falls back to help. Reload and list require
 * aurajoin.admin. Preview works only for players, and which permission it needs depends on whether
 * a sequence name is given. Help and info have no permission check. Their text comes from
 * configManager message templates, which are parsed through MessageUtil.
 */
package net.brinotor.aurajoin.command

import net.brinotor.aurajoin.AuraJoinPlugin
import net.brinotor.aurajoin.util.MessageUtil

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class AuraJoinCommand(private val plugin: AuraJoinPlugin) : CommandExecutor {
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // For example, "/aurajoin RELOAD" lowercases to "reload", and "/aurajoin" with no
        // arguments becomes "help".
        when (args.firstOrNull()?.lowercase() ?: "help") {
            "help" -> help(sender)
            "info", "about" -> info(sender)
            "reload" -> reload(sender)
            "preview" -> preview(sender, args)
            "list" -> list(sender)
            else -> help(sender)
        }
        // Always reporting success means Bukkit never prints the plugin.yml usage text.
        return true
    }

    private fun reload(sender: CommandSender) {
        if (!sender.hasPermission("aurajoin.admin")) {
            MessageUtil.noPermission(plugin, sender)
            return
        }
        // Running sequences are cancelled before the sequences are reloaded.
        plugin.sequencePlayer.cancelAll()
        plugin.reloadAuraJoin()
        // The count is read after the reload, so it reflects the newly loaded sequences.
        MessageUtil.send(plugin, sender, "reload-success", mapOf("count" to plugin.sequenceManager.sequences.size.toString()))
    }

    private fun preview(sender: CommandSender, args: Array<out String>) {
        // The console gets the player-only message before any permission is checked.
        val player = sender as? Player ?: run {
            MessageUtil.send(plugin, sender, "player-only")
            return
        }
        // Naming a sequence needs aurajoin.admin, while previewing one's own best match needs
        // aurajoin.preview. For example, "/aurajoin preview intro" requires admin.
        val sequence = if (args.size >= 2) {
            if (!sender.hasPermission("aurajoin.admin")) {
                MessageUtil.noPermission(plugin, sender)
                return
            }
            plugin.sequenceManager.getSequence(args[1])
        } else {
            if (!sender.hasPermission("aurajoin.preview")) {
                MessageUtil.noPermission(plugin, sender)
                return
            }
            plugin.sequenceManager.findBestSequence(player)
        }
        if (sequence == null) {
            // With no name given, the sequence placeholder is filled with an empty string.
            MessageUtil.send(plugin, sender, "sequence-not-found", mapOf("sequence" to args.getOrNull(1).orEmpty()))
            return
        }
        MessageUtil.send(plugin, sender, "preview-playing", mapOf("sequence" to sequence.name))
        // Preview neither checks nor marks the cooldown, so it can be repeated freely.
        plugin.sequencePlayer.play(player, sequence)
    }

    private fun list(sender: CommandSender) {
        if (!sender.hasPermission("aurajoin.admin")) {
            MessageUtil.noPermission(plugin, sender)
            return
        }
        MessageUtil.send(plugin, sender, "list-header")
        // Sorted with the highest priority first, and a blank permission is shown as a literal
        // placeholder.
        plugin.sequenceManager.sequences.sortedByDescending { it.priority }.forEach { sequence ->
            sender.sendMessage(
                MessageUtil.parse(
                    "<dark_gray>- <gradient:#6c63ff:#a29bfe>${sequence.name}</gradient> " +
                        "<gray>priority=<white>${sequence.priority}</white> permission=<white>${sequence.permission.ifBlank { "<none>" }}</white> steps=<white>${sequence.steps.size}</white>"
                )
            )
        }
    }

    private fun help(sender: CommandSender) {
        MessageUtil.send(plugin, sender, "help-header")
        // Each help line is looked up on every call, so edited messages take effect after a
        // reload.
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("help-reload")))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("help-preview")))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("help-preview-sequence")))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("help-list")))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("help-info")))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("made-by")))
    }

    private fun info(sender: CommandSender) {
        // The version placeholder is filled from the plugin's own metadata.
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("info-name", mapOf("version" to plugin.pluginMeta.version))))
        sender.sendMessage(MessageUtil.parse(plugin.configManager.message("info-author")))
    }
}
