/*
 * Applies one potion effect, looked up by name in the effect registry, to the context's player.
 * from fills each setting from a config map, falling back to a default when a value is missing or
 * unparsable. execute resolves the name on every run; when it matches no registered effect,
 * execute logs a warning and skips the effect. Either way it returns 0L.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.LoggerUtil
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.potion.PotionEffect

data class EffectStep(
    private val effectName: String,
    private val duration: Int,
    private val amplifier: Int,
    private val ambient: Boolean,
    private val particles: Boolean,
    private val icon: Boolean,
) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        // SPEED, speed and minecraft:speed all resolve to the same key in the minecraft namespace.
        // A name that makes no key, such as one with a space, counts as unknown.
        val effectType = runCatching { NamespacedKey.minecraft(effectName.lowercase().removePrefix("minecraft:")) }
            .getOrNull()?.let { Registry.EFFECT.get(it) }
        if (effectType == null) {
            LoggerUtil.warn(
                context.plugin,
                "Unknown potion effect '$effectName' in sequence '${context.sequence.name}'.",
            )
            return 0L
        }

        context.player.addPotionEffect(
            PotionEffect(
                effectType,
                duration.coerceAtLeast(1),
                amplifier.coerceAtLeast(0),
                ambient,
                particles,
                icon,
            ),
        )
        return 0L
    }

    companion object {
        fun from(values: Map<*, *>): EffectStep = EffectStep(
            effectName = values["effect"]?.toString() ?: values["potion-effect"]?.toString() ?: "GLOWING",
            duration = values["duration"]?.toString()?.toIntOrNull() ?: 60,
            amplifier = values["amplifier"]?.toString()?.toIntOrNull() ?: 0,
            ambient = values["ambient"]?.toString()?.toBooleanStrictOrNull() ?: false,
            particles = values["particles"]?.toString()?.toBooleanStrictOrNull() ?: true,
            icon = values["icon"]?.toString()?.toBooleanStrictOrNull() ?: true,
        )
    }
}
