/*
 * Applies optional blindness and slowness effects for a number of ticks and, when movement is
 * prevented, holds the player in place until a scheduled task releases them. A player counts as
 * frozen while frozen holds a task for them, and onMove reverts their movement during that time.
 * Calling clear or quitting removes the entry and cancels the task.
 */
package net.brinotor.aurajoin.sequence

import net.brinotor.aurajoin.AuraJoinPlugin
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType
import org.bukkit.scheduler.BukkitTask
import java.util.UUID

class FreezeManager(private val plugin: AuraJoinPlugin) : Listener {
    private val frozen = mutableMapOf<UUID, BukkitTask>()

    fun freeze(playerId: UUID, duration: Long, blindness: Boolean, slowness: Boolean, preventMovement: Boolean) {
        // An existing freeze is cleared first, so its older timer cannot end this new freeze
        // early.
        clear(playerId)

        val player = plugin.server.getPlayer(playerId) ?: return
        // A zero or negative duration still gives effects and the task at least one tick.
        val ticks = duration.coerceAtLeast(1).toInt()

        if (blindness) {
            player.addPotionEffect(PotionEffect(PotionEffectType.BLINDNESS, ticks, 0, false, false, false))
        }
        if (slowness) {
            player.addPotionEffect(PotionEffect(PotionEffectType.SLOWNESS, ticks, 6, false, false, false))
        }

        if (preventMovement) {
            val task = plugin.server.scheduler.runTaskLater(plugin, Runnable {
                // Removing the entry ends the freeze; the potion effects simply run out on their
                // own.
                clear(playerId)
            }, duration.coerceAtLeast(1))
            frozen[playerId] = task
        }
    }

    fun clear(playerId: UUID) {
        // The entry is removed even if its task has already run or been cancelled.
        frozen.remove(playerId)?.takeIf { !it.isCancelled }?.cancel()
    }

    fun clearAll() {
        // The keys are copied first because clear removes entries from the map while it is being
        // iterated.
        frozen.keys.toList().forEach { clear(it) }
    }

    @EventHandler
    fun onMove(event: PlayerMoveEvent) {
        if (!frozen.containsKey(event.player.uniqueId)) return
        val from = event.from
        val to = event.to
        // Only positional changes are reverted; looking around stays possible.
        if (from.x != to.x || from.y != to.y || from.z != to.z) {
            event.to = from
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        clear(event.player.uniqueId)
    }
}
