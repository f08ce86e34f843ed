/*
 * Builds a firework from a config map and launches it at a player's position when a sequence runs.
 * The companion's from parses each key, using a default or a warning for bad values. execute then
 * spawns the entity, applies one effect through configureMeta, and may detonate it at once.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.AuraJoinPlugin
import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.LoggerUtil

import org.bukkit.Color
import org.bukkit.FireworkEffect
import org.bukkit.entity.Firework
import org.bukkit.inventory.meta.FireworkMeta

data class FireworkStep(
    private val power: Int,
    private val colors: List<Color>,
    private val fadeColors: List<Color>,
    private val type: FireworkEffect.Type,
    private val flicker: Boolean,
    private val trail: Boolean,
    private val instantDetonate: Boolean,
) : SequenceStep {

    /**
     * The meta is configured and written back before detonate, so an instant burst carries the
     * configured effect. This method returns 0 whatever the settings.
     */
    override fun execute(context: SequenceContext): Long {
        val firework = context.player.world.spawn(context.player.location, Firework::class.java)
        val meta = firework.fireworkMeta
        configureMeta(meta)
        firework.fireworkMeta = meta
        if (instantDetonate) {
            firework.detonate()
        }
        return 0L
    }

    private fun configureMeta(meta: FireworkMeta) {
        // Clamps power into 0..3, so 5 becomes 3 and -2 becomes 0.
        meta.power = power.coerceIn(0, 3)
        // An empty color list is replaced by one fixed default color, while fade colors pass
        // through even when empty.
        val effectBuilder = FireworkEffect.builder()
            .with(type)
            .withColor(if (colors.isEmpty()) listOf(Color.fromRGB(0x6C63FF)) else colors)
            .withFade(fadeColors)
            .flicker(flicker)
            .trail(trail)
        meta.addEffect(effectBuilder.build())
    }

    companion object {
        fun from(values: Map<*, *>, plugin: AuraJoinPlugin): FireworkStep {
            // A missing or non-integer power falls back to 1. Booleans parse strictly, so "yes" or
            // "TRUE" gives the default: trail on, flicker and instant-detonate off.
            val power = values["power"]?.toString()?.toIntOrNull() ?: 1
            val colors = parseColors(values["colors"], plugin, "colors")
            val fadeColors = parseColors(values["fade-colors"], plugin, "fade-colors")
            val type = parseType(values["type-effect"]?.toString(), plugin)
            val flicker = values["flicker"]?.toString()?.toBooleanStrictOrNull() ?: false
            val trail = values["trail"]?.toString()?.toBooleanStrictOrNull() ?: true
            val instantDetonate = values["instant-detonate"]?.toString()?.toBooleanStrictOrNull() ?: false
            return FireworkStep(
                power = power,
                colors = colors,
                fadeColors = fadeColors,
                type = type,
                flicker = flicker,
                trail = trail,
                instantDetonate = instantDetonate,
            )
        }

        private fun parseType(value: String?, plugin: AuraJoinPlugin): FireworkEffect.Type {
            // A missing type becomes an empty string, which valueOf rejects, so it lands on
            // BALL_LARGE with a warning. Input is uppercased, so "ball" maps to BALL.
            return runCatching { FireworkEffect.Type.valueOf((value ?: "").uppercase()) }
                .getOrElse {
                    LoggerUtil.warn(plugin, "Invalid firework type '$value'. Falling back to BALL_LARGE.")
                    FireworkEffect.Type.BALL_LARGE
                }
        }

        private fun parseColors(raw: Any?, plugin: AuraJoinPlugin, field: String): List<Color> {
            // List entries are stringified with nulls dropped, and a lone string becomes a
            // one-item list. Any other type yields no colors and no warning.
            val values = when (raw) {
                is List<*> -> raw.mapNotNull { it?.toString() }
                is String -> listOf(raw)
                else -> emptyList()
            }
            return values.mapNotNull { value ->
                parseHexColor(value)
                    ?: run {
                        LoggerUtil.warn(plugin, "Invalid firework $field color '$value'. Skipping it.")
                        null
                    }
            }
        }

        private fun parseHexColor(value: String): Color? {
            val hex = value.removePrefix("#")
            // Exactly six hex digits with an optional leading '#' are accepted, so "#FF8800" and
            // "ff8800" parse while three-digit shorthand returns null.
            if (!hex.matches(Regex("[0-9a-fA-F]{6}"))) {
                return null
            }
            return Color.fromRGB(Integer.parseInt(hex, 16))
        }
    }
}
