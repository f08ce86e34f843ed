// Stand-in for Paper's EntityDamageEvent.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

/**
 * Unlike Paper's, it carries no cause or damage amount.
 */
class EntityDamageEvent(val entity: Entity) : Event(), Cancellable {
    override var isCancelled = false
}
