/*
 * Carries the plugin, player and sequence for one sequence run, and hands scheduled tasks and
 * cleanup callbacks to tracker functions passed in by its creator.
 */
package net.brinotor.aurajoin.sequence

import net.brinotor.aurajoin.AuraJoinPlugin
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

class SequenceContext(
    val plugin: AuraJoinPlugin,
    val player: Player,
    val sequence: Sequence,
    private val taskTracker: (BukkitTask) -> Unit,
    private val cleanupTracker: (() -> Unit) -> Unit
) {
    fun track(task: BukkitTask) {
        taskTracker(task)
    }

    /**
     * This only forwards the callback; when it runs is up to the supplied cleanupTracker.
     */
    fun trackCleanup(cleanup: () -> Unit) {
        cleanupTracker(cleanup)
    }
}
