// Stand-in for Paper's player events (org.bukkit.event.player).
package org.bukkit.event.player

import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.event.Event

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player, private var message: Component?) : PlayerEvent(player) {
    fun joinMessage(): Component? = message

    fun joinMessage(message: Component?) {
        this.message = message
    }
}

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerRespawnEvent(player: Player) : PlayerEvent(player)

/**
 * Not Cancellable here, unlike Paper's PlayerMoveEvent.
 */
class PlayerMoveEvent(player: Player, val from: Location, var to: Location) : PlayerEvent(player)
