/*
 * Shows a boss bar built from the parsed, placeholder-resolved message. A timer then runs every
 * tick, can drain the bar's progress linearly toward zero, and hides the bar once the duration
 * passes or the player goes offline. Hiding is also registered as a sequence cleanup, so
 * cancelling playback removes the bar early. execute returns 0, so later steps run while the bar
 * is still shown.
 */
package net.brinotor.aurajoin.sequence.step

import java.util.Locale

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.MessageUtil
import net.brinotor.aurajoin.util.PlaceholderUtil
import net.kyori.adventure.bossbar.BossBar

import org.bukkit.scheduler.BukkitRunnable

data class BossbarStep(
    private val message: String,
    private val color: BossBar.Color,
    private val overlay: BossBar.Overlay,
    private val progress: Float,
    private val duration: Long,
    private val animateProgress: Boolean
) : SequenceStep {

    override fun execute(context: SequenceContext): Long {
        // Configured progress outside 0 to 1 is clamped before the bar is built.
        val initialProgress = progress.coerceIn(0f, 1f)
        val bossBar = BossBar.bossBar(
            MessageUtil.parse(PlaceholderUtil.apply(context.player, message)),
            initialProgress,
            color,
            overlay
        )

        context.player.showBossBar(bossBar)
        context.trackCleanup { context.player.hideBossBar(bossBar) }

        // The minimum of 1 tick keeps the progress fraction below from dividing by zero.
        val ticks = duration.coerceAtLeast(1L)

        object : BukkitRunnable() {
            private var ticksElapsed = 0L

            override fun run() {
                if (!context.player.isOnline || ticksElapsed >= ticks) {
                    context.player.hideBossBar(bossBar)
                    cancel()
                    return
                }

                if (animateProgress) {
                    // Example: with progress 1 and 80 ticks, elapsed 40 gives fraction 0.5 and
                    // progress 0.5. The last update, at elapsed 79, gives 0.0125, and the bar is
                    // hidden at elapsed 80.
                    val fraction = 1f - (ticksElapsed.toFloat() / ticks)
                    bossBar.progress((initialProgress * fraction).coerceIn(0f, 1f))
                }

                ticksElapsed++
            }
        }.runTaskTimer(context.plugin, 0L, 1L).also(context::track)

        return 0L
    }

    companion object {

        /**
         * Defaults are a purple bar with the progress overlay, full progress, 80 ticks, and
         * animation on. animate-progress accepts only exact "true" or "false"; any other text
         * keeps the default.
         */
        fun from(values: Map<*, *>): BossbarStep = BossbarStep(
            message = values["message"]?.toString().orEmpty(),
            color = enumValue(values["color"]?.toString(), BossBar.Color.PURPLE),
            overlay = enumValue(values["overlay"]?.toString(), BossBar.Overlay.PROGRESS),
            progress = values["progress"]?.toString()?.toFloatOrNull() ?: 1f,
            duration = values["duration"]?.toString()?.toLongOrNull() ?: 80L,
            animateProgress = values["animate-progress"]?.toString()?.toBooleanStrictOrNull() ?: true,
        )

        /**
         * Matches enum names without regard to case. A null, empty, or unknown name returns the
         * fallback.
         */
        private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
            runCatching { enumValueOf<T>(value.orEmpty().uppercase(Locale.ROOT)) }.getOrDefault(fallback)
    }
}
