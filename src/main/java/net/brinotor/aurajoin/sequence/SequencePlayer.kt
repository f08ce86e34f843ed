/*
 * Plays a sequence's steps for one player at a time. Each step runs immediately, and the next step
 * is scheduled after the delay in ticks that the step returned. The context's trackers fill
 * per-player lists of scheduled tasks and cleanup callbacks. cancel stops those tasks and runs
 * those cleanups. play first cancels any earlier playback for the player, so each player has at
 * most one live sequence.
 */
package net.brinotor.aurajoin.sequence

import java.util.UUID

import net.brinotor.aurajoin.AuraJoinPlugin
import net.brinotor.aurajoin.util.LoggerUtil

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

class SequencePlayer(private val plugin: AuraJoinPlugin) {

    /**
     * Keyed by player id. play and cancel always add or remove an entry here together with the
     * matching entry in activeCleanups.
     */
    private val activeTasks = mutableMapOf<UUID, MutableList<BukkitTask>>()
    private val activeCleanups = mutableMapOf<UUID, MutableList<() -> Unit>>()

    fun play(player: Player, sequence: Sequence) {
        // Restarting for the same player stops the old timers and runs the old cleanups before any
        // new step runs.
        cancel(player.uniqueId)

        val tasks = mutableListOf<BukkitTask>()
        val cleanups = mutableListOf<() -> Unit>()
        activeTasks[player.uniqueId] = tasks
        activeCleanups[player.uniqueId] = cleanups

        val context = SequenceContext(
            plugin = plugin, 
            player = player, 
            sequence = sequence,
            taskTracker = { task -> if (!task.isCancelled) tasks.add(task) },
            cleanupTracker = { cleanup -> cleanups.add(cleanup) }
        )
        runStep(player.uniqueId, context, sequence, 0)
    }

    private fun runStep(playerId: UUID, context: SequenceContext, sequence: Sequence, index: Int) {
        val player = plugin.server.getPlayer(playerId)
        // If the player has left, the rest of the sequence is dropped and the tracked cleanups
        // run.
        if (player == null || !player.isOnline) {
            cancel(playerId)
            return
        }

        // After the last step, the lists stay registered for 12000 ticks (20 * 600). This lets
        // cancel still stop lingering step timers and run cleanups. When the timer ends, the
        // entries are removed without running the cleanups.
        if (index >= sequence.steps.size) {
            // Drop the bookkeeping for this player after a long delay
            val task = plugin.server.scheduler.runTaskLater(plugin, Runnable { 
                activeTasks.remove(playerId)
                activeCleanups.remove(playerId)
            }, 20L * 600L) // 10 minutes
            context.track(task)
            return
        }

        val step = sequence.steps[index]
        // A step that throws is logged and treated as a zero delay, so playback continues.
        // Negative delays are also clamped to zero.
        val delay = try {
            step.execute(context)
        } catch (exception: Exception) {
            LoggerUtil.warn(plugin, "Step #$index in sequence '${sequence.name}' failed: ${exception.message}")
            0L
        }.coerceAtLeast(0L)

        val task = plugin.server.scheduler.runTaskLater(
            plugin, 
            Runnable { runStep(playerId, context, sequence, index + 1) }, 
            delay
        )
        context.track(task)
    }

    fun cancel(playerId: UUID) {
        activeTasks.remove(playerId)?.forEach { task -> 
            if (!task.isCancelled) task.cancel() 
        }
        // Each cleanup runs inside runCatching, so one failing cleanup does not stop the rest.
        activeCleanups.remove(playerId)?.forEach { cleanup -> runCatching { cleanup() } }
    }

    fun cancelAll() {
        // The keys are copied first because cancel removes entries from the map while it is being
        // iterated.
        activeTasks.keys.toList().forEach(::cancel)
    }
}
