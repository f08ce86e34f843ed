/*
 * Wraps a freeze as a sequence step. from reads the config map, and execute passes the player's id
 * and the parsed flags to the plugin's freezeManager, returning 0.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep

data class FreezeStep(
    private val duration: Long,
    private val blindness: Boolean,
    private val slowness: Boolean,
    private val preventMovement: Boolean,
) : SequenceStep {

    override fun execute(context: SequenceContext): Long {
        context.plugin.freezeManager.freeze(
            context.player.uniqueId,
            duration,
            blindness,
            slowness,
            preventMovement,
        )
        return 0L
    }

    companion object {
        fun from(values: Map<*, *>): FreezeStep {
            // Missing or unparsable values take defaults: duration 60, blindness and slowness on,
            // prevent-movement off. Booleans must be exactly "true" or "false".
            return FreezeStep(
                duration = values["duration"]?.toString()?.toLongOrNull() ?: 60L,
                blindness = values["blindness"]?.toString()?.toBooleanStrictOrNull() ?: true,
                slowness = values["slowness"]?.toString()?.toBooleanStrictOrNull() ?: true,
                preventMovement = values["prevent-movement"]?.toString()?.toBooleanStrictOrNull() ?: false,
            )
        }
    }
}
