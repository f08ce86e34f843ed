/*
 * Sends a placeholder-resolved, parsed message to the player's action bar. If the duration is over
 * 20 ticks, a timer resends the message every 20 ticks until the duration is reached or the player
 * goes offline. execute returns 0, so the next step starts at once while the resends continue.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.MessageUtil
import net.brinotor.aurajoin.util.PlaceholderUtil

import org.bukkit.scheduler.BukkitRunnable

data class ActionbarStep(
    private val message: String,
    private val duration: Long
) : SequenceStep {

    override fun execute(context: SequenceContext): Long {
        val parsed = MessageUtil.parse(PlaceholderUtil.apply(context.player, message))

        context.player.sendActionBar(parsed)

        // Example: with duration 40, the message is sent at tick 0 and again at tick 20, and the
        // timer cancels itself at tick 40. A duration of 20 or less sends the message only once.
        if (duration > 20L) {
            object : BukkitRunnable() {
                private var ticksElapsed = 20L
                override fun run() {
                    if (!context.player.isOnline || ticksElapsed >= duration) {
                        cancel()
                        return
                    }
                    context.player.sendActionBar(parsed)
                    ticksElapsed += 20L
                }
            }.runTaskTimer(context.plugin, 20L, 20L).also(context::track)
        }

        return 0L
    }

    companion object {

        /**
         * A missing message becomes empty text. A missing or non-numeric duration falls back to 40
         * ticks.
         */
        fun from(values: Map<*, *>): ActionbarStep = ActionbarStep(
            message = values["message"]?.toString().orEmpty(),
            duration = values["duration"]?.toString()?.toLongOrNull() ?: 40L,
        )
    }
}
