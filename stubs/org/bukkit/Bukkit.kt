// Stand-in for the Paper 1.21 API (org.bukkit), which no registry we reach serves: only the members
// AuraJoin calls, doing their work on the stand-in Server.
package org.bukkit

import org.bukkit.entity.Entity
import org.bukkit.entity.Firework
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.potion.PotionEffectType
import java.util.UUID

object Bukkit {
    lateinit var server: Server
        internal set

    fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers

    fun getMaxPlayers(): Int = server.maxPlayers

    fun getPluginManager(): PluginManager = server.pluginManager
}

data class Color(val rgb: Int) {
    override fun toString() = "#%06x".format(rgb)

    companion object {
        fun fromRGB(rgb: Int) = Color(rgb)
    }
}

data class FireworkEffect(
    val type: Type,
    val colors: List<Color>,
    val fadeColors: List<Color>,
    val flicker: Boolean,
    val trail: Boolean
) {
    enum class Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    class Builder {
        private var type = Type.BALL
        private val colors = mutableListOf<Color>()
        private val fadeColors = mutableListOf<Color>()
        private var flicker = false
        private var trail = false

        fun with(type: Type) = apply { this.type = type }
        fun withColor(colors: Iterable<Color>) = apply { this.colors += colors }
        fun withFade(colors: Iterable<Color>) = apply { fadeColors += colors }
        fun flicker(flicker: Boolean) = apply { this.flicker = flicker }
        fun trail(trail: Boolean) = apply { this.trail = trail }
        fun build() = FireworkEffect(type, colors.toList(), fadeColors.toList(), flicker, trail)
    }

    companion object {
        fun builder() = Builder()
    }
}

data class Location(val world: World, val x: Double, val y: Double, val z: Double) {
    fun add(x: Double, y: Double, z: Double) = Location(world, this.x + x, this.y + y, this.z + z)

    override fun toString() = "${world.name} $x $y $z"
}

data class NamespacedKey(val namespace: String, val key: String) {
    init {
        // As in the game: lower case with no spaces, so "SPEED" or "no such" make no key.
        require(namespace.matches(Regex("[a-z0-9._-]+")) && key.matches(Regex("[a-z0-9/._-]+"))) { "Invalid key '$namespace:$key'" }
    }

    override fun toString() = "$namespace:$key"

    companion object {
        fun minecraft(key: String) = NamespacedKey("minecraft", key)

        // "key" alone is in the minecraft namespace; what makes no valid key gives null.
        fun fromString(value: String): NamespacedKey? = runCatching {
            val parts = value.split(":")
            when (parts.size) {
                1 -> minecraft(value)
                2 -> NamespacedKey(parts[0].ifEmpty { "minecraft" }, parts[1])
                else -> null
            }
        }.getOrNull()
    }
}

// DUST needs colour data, which ParticleStep never passes, so the game refuses to spawn it.
enum class Particle { END_ROD, FLAME, HEART, HAPPY_VILLAGER, TOTEM_OF_UNDYING, FIREWORK, PORTAL, ENCHANT, CLOUD, DUST }

data class Sound(val key: NamespacedKey)

class Registry<T : Any>(private val entries: Map<NamespacedKey, T>) {
    fun get(key: NamespacedKey): T? = entries[key]

    companion object {
        val SOUNDS = of(
            "ui.toast.challenge_complete entity.player.levelup block.note_block.pling " +
                "entity.experience_orb.pickup block.beacon.activate entity.firework_rocket.launch",
            ::Sound
        )
        val EFFECT = of("blindness slowness speed glowing night_vision regeneration jump_boost resistance", ::PotionEffectType)

        private fun <T : Any> of(names: String, make: (NamespacedKey) -> T) =
            Registry(names.split(" ").map(NamespacedKey::minecraft).associateWith(make))
    }
}

interface OfflinePlayer {
    val name: String
    val uniqueId: UUID
    val isOnline: Boolean

    fun hasPlayedBefore(): Boolean
}

class World(val name: String, private val server: Server) {
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {
        require(particle != Particle.DUST) { "Particle $particle needs data" }
        show("particle $particle x$count at $location, offset $offsetX $offsetY $offsetZ, speed $extra")
    }

    // Fireworks are the one entity spawned here.
    fun <T : Entity> spawn(location: Location, clazz: Class<T>): T = clazz.cast(Firework(this, location))

    // What happens in a world is seen by every player in it.
    internal fun show(line: String) = server.onlinePlayers.filter { it.world == this }.forEach { it.show(line) }
}
