package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.LoggerUtil
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound

data class SoundStep(
    private val soundName: String,
    private val volume: Float,
    private val pitch: Float
) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        // A full key such as "minecraft:block.note_block.pling" parses directly; if fromString
        // returns null, the lowercased name goes into the minecraft namespace. A name that makes
        // no key, such as one with a space, counts as unknown.
        val key = NamespacedKey.fromString(soundName) ?: runCatching { NamespacedKey.minecraft(soundName.lowercase()) }.getOrNull()
        val sound: Sound? = key?.let { Registry.SOUNDS.get(it) }
        // An unknown sound is only logged, and the step still returns 0 like a played one.
        if (sound == null) {
            LoggerUtil.warn(context.plugin, "Unknown sound '$soundName' in sequence '${context.sequence.name}'.")
            return 0L
        }

        context.player.playSound(context.player.location, sound, volume, pitch)
        return 0L
    }

    companion object {
        fun from(values: Map<*, *>): SoundStep {
            return SoundStep(
                soundName = values["sound"]?.toString() ?: "minecraft:block.note_block.pling",
                volume = values["volume"]?.toString()?.toFloatOrNull() ?: 1.0f,
                pitch = values["pitch"]?.toString()?.toFloatOrNull() ?: 1.0f
            )
        }
    }
}
