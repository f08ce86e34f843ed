/*
 * Protects a player from all damage for a configured number of seconds by storing an expiry time
 * in milliseconds. onDamage cancels damage until that time passes and removes expired entries
 * lazily, on the next hit. A quit also removes the entry.
 */
package net.brinotor.aurajoin.sequence

import net.brinotor.aurajoin.AuraJoinPlugin
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.UUID

class InvincibilityManager(private val plugin: AuraJoinPlugin) : Listener {
    private val protectedUntil = mutableMapOf<UUID, Long>()

    fun protect(player: Player) {
        if (!plugin.configManager.invincibilityEnabled) return

        val seconds = plugin.configManager.invincibilitySeconds
        // With zero seconds no entry is stored, so the player gets no protection.
        if (seconds <= 0L) return

        protectedUntil[player.uniqueId] = System.currentTimeMillis() + seconds * 1000L
    }

    fun clear(playerId: UUID) {
        protectedUntil.remove(playerId)
    }

    fun clearAll() {
        protectedUntil.clear()
    }

    /**
     * Events that are already cancelled are skipped, and HIGH priority runs after handlers at
     * lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        val until = protectedUntil[player.uniqueId] ?: return
        // At the exact expiry millisecond the player is still protected, because the check is >
        // and not >=.
        if (System.currentTimeMillis() > until) {
            clear(player.uniqueId)
            return
        }
        event.isCancelled = true
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        clear(event.player.uniqueId)
    }
}
