/*
 * Builds a step that shows the player a title and subtitle. from reads the texts and tick timings
 * from a config map, and execute fills in placeholders for that player, parses the result into
 * components and turns the ticks into durations.
 */
package net.brinotor.aurajoin.sequence.step

import java.time.Duration
import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.MessageUtil
import net.brinotor.aurajoin.util.PlaceholderUtil
import net.kyori.adventure.title.Title

data class TitleStep(
    private val title: String,
    private val subtitle: String,
    private val fadeIn: Long,
    private val stay: Long,
    private val fadeOut: Long
) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        // Placeholders are replaced before parsing, and this happens each time the step executes.
        context.player.showTitle(
            Title.title(
                MessageUtil.parse(PlaceholderUtil.apply(context.player, title)),
                MessageUtil.parse(PlaceholderUtil.apply(context.player, subtitle)),
                Title.Times.times(ticks(fadeIn), ticks(stay), ticks(fadeOut))
            )
        )
        return 0L
    }

    // Server ticks to a duration, 50 ms per tick.
    private fun ticks(value: Long): Duration = Duration.ofMillis(value.coerceAtLeast(0L) * 50L)

    companion object {
        // The defaults are 10, 40 and 20 ticks, so stay becomes 40 × 50 = 2000 ms, and a negative
        // value becomes zero.
        fun from(values: Map<*, *>): TitleStep {
            return TitleStep(
                title = values["title"]?.toString() ?: "",
                subtitle = values["subtitle"]?.toString() ?: "",
                fadeIn = values["fade-in"]?.toString()?.toLongOrNull() ?: 10L,
                stay = values["stay"]?.toString()?.toLongOrNull() ?: 40L,
                fadeOut = values["fade-out"]?.toString()?.toLongOrNull() ?: 20L
            )
        }
    }
}
