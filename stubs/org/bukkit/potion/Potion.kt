// Stand-in for Paper's potion API (org.bukkit.potion).
package org.bukkit.potion

import org.bukkit.NamespacedKey

data class PotionEffectType(val key: NamespacedKey) {
    override fun toString() = key.toString()

    companion object {
        // Only blindness and slowness exist here, while Paper has every vanilla effect.
        val BLINDNESS = PotionEffectType(NamespacedKey.minecraft("blindness"))
        val SLOWNESS = PotionEffectType(NamespacedKey.minecraft("slowness"))
    }
}

data class PotionEffect(
    val type: PotionEffectType,
    val duration: Int,
    val amplifier: Int,
    val ambient: Boolean,
    val particles: Boolean,
    val icon: Boolean
)
