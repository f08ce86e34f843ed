// Stand-in for Paper's FireworkMeta.
package org.bukkit.inventory.meta

import org.bukkit.FireworkEffect

/**
 * Keeps only power and a list of effects, with no other item meta.
 */
class FireworkMeta {
    var power = 1
    val effects = mutableListOf<FireworkEffect>()

    fun addEffect(effect: FireworkEffect) {
        effects += effect
    }
}
