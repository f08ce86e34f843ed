/*
 * Runs the configured commands from the server console in list order, filling placeholders for the
 * context's player first; from accepts either a list or a single string in the config map, and
 * execute always returns 0L.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.PlaceholderUtil

data class CommandStep(private val commands: List<String>) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        commands.forEach { raw ->
            val command = PlaceholderUtil.apply(context.player, raw).removePrefix("/")
            context.plugin.server.dispatchCommand(context.plugin.server.consoleSender, command)
        }
        return 0L
    }

    companion object {
        fun from(values: Map<*, *>): CommandStep {
            // The commands key takes precedence over command when both are set.
            val configured = values["commands"] ?: values["command"]
            // Null list entries are dropped, and a value of any other type yields an empty list,
            // so execute then dispatches nothing.
            val commands = when (configured) {
                is List<*> -> configured.mapNotNull { it?.toString() }
                is String -> listOf(configured)
                else -> emptyList()
            }
            return CommandStep(commands)
        }
    }
}
