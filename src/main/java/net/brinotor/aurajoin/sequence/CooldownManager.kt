/*
 * Tracks when each player last played a sequence that was not a first join, and blocks another
 * play within the configured cooldown. markPlayed records the time and isBlocked compares against
 * it. Both skip first joins, a disabled cooldown and bypass holders.
 */
package net.brinotor.aurajoin.sequence

import net.brinotor.aurajoin.AuraJoinPlugin
import org.bukkit.entity.Player
import java.util.UUID

class CooldownManager(private val plugin: AuraJoinPlugin) {
    private val lastPlayed = mutableMapOf<UUID, Long>()

    fun isBlocked(player: Player, firstJoin: Boolean): Boolean {
        if (firstJoin) return false

        val config = plugin.configManager
        if (!config.cooldownEnabled) return false
        if (player.hasPermission(config.cooldownBypassPermission)) return false

        val last = lastPlayed[player.uniqueId] ?: return false
        // Integer division truncates, so 299.9 seconds counts as 299 and is still blocked under a
        // 300-second cooldown.
        val elapsedSeconds = (System.currentTimeMillis() - last) / 1000L
        return elapsedSeconds < config.cooldownSeconds
    }

    fun markPlayed(player: Player, firstJoin: Boolean) {
        if (firstJoin) return
        if (!plugin.configManager.cooldownEnabled) return
        if (player.hasPermission(plugin.configManager.cooldownBypassPermission)) return

        lastPlayed[player.uniqueId] = System.currentTimeMillis()
    }

    fun clear() {
        lastPlayed.clear()
    }
}
