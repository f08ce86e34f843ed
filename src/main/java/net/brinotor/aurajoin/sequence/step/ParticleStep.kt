/*
 * Builds a step that spawns a particle burst at the player. from reads its settings from a config
 * map, with a default for each key. execute resolves the particle name on every run; an unknown
 * name is logged and skipped, and execute returns 0L either way.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.LoggerUtil
import org.bukkit.Particle

data class ParticleStep(
    private val particleName: String,
    private val amount: Int,
    private val offsetX: Double,
    private val offsetY: Double,
    private val offsetZ: Double,
    private val speed: Double
) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        // Case is ignored, so "end_rod" resolves to END_ROD; valueOf throws on an unknown name,
        // and runCatching turns that into null.
        val particle = particleName.uppercase().let { name -> runCatching { Particle.valueOf(name) }.getOrNull() }
        if (particle == null) {
            LoggerUtil.warn(context.plugin, "Unknown particle '$particleName' in sequence '${context.sequence.name}'.")
            return 0L
        }

        // The burst spawns one block above the player's location, and a negative amount becomes 0.
        context.player.world.spawnParticle(
            particle,
            context.player.location.add(0.0, 1.0, 0.0),
            amount.coerceAtLeast(0),
            offsetX,
            offsetY,
            offsetZ,
            speed
        )
        return 0L
    }

    companion object {
        /**
         * A missing or unparseable value falls back to its default, so an amount of "ten" gives
         * 20.
         */
        fun from(values: Map<*, *>): ParticleStep {
            return ParticleStep(
                particleName = values["particle"]?.toString() ?: "END_ROD",
                amount = values["amount"]?.toString()?.toIntOrNull() ?: 20,
                offsetX = values["offset-x"]?.toString()?.toDoubleOrNull() ?: 0.5,
                offsetY = values["offset-y"]?.toString()?.toDoubleOrNull() ?: 1.0,
                offsetZ = values["offset-z"]?.toString()?.toDoubleOrNull() ?: 0.5,
                speed = values["speed"]?.toString()?.toDoubleOrNull() ?: 0.03
            )
        }
    }
}
