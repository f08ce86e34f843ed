// Stand-in for the Paper 1.21 entity API (org.bukkit.entity): a player prints each thing it is
// shown as one plain-text line and keeps it in [seen].
package org.bukkit.entity

import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.kyori.adventure.title.Title
import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.Sound
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.command.plain
import org.bukkit.inventory.meta.FireworkMeta
import org.bukkit.potion.PotionEffect
import java.util.UUID

interface Entity

class Player internal constructor(
    override val name: String,
    var location: Location,
    private val permissions: Set<String>,
    private val playedBefore: Boolean
) : Entity, OfflinePlayer, CommandSender {
    // The offline-mode id, so a name keeps its id across joins.
    override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    override var isOnline = true
        internal set
    override val seen = mutableListOf<String>()

    val world: World
        get() = location.world

    override fun hasPlayedBefore() = playedBefore

    override fun hasPermission(permission: String) = permission in permissions

    fun displayName(): Component = Component.text(name)

    /**
     * Only prints the effect and returns true; nothing is applied to the player as on a real
     * server.
     */
    fun addPotionEffect(effect: PotionEffect): Boolean {
        show("effect $effect")
        return true
    }

    /**
     * The location is ignored; only the sound's key, volume and pitch are shown.
     */
    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) =
        show("sound ${sound.key} volume $volume pitch $pitch")

    override fun sendMessage(message: Component) = show(message.plain())

    override fun sendActionBar(message: Component) = show("actionbar: ${message.plain()}")

    override fun showTitle(title: Title) {
        val ticks = title.times()?.let { listOf(it.fadeIn(), it.stay(), it.fadeOut()).map { d -> d.toMillis() / 50 } }
        show("title: ${title.title().plain()} | subtitle: ${title.subtitle().plain()} | ticks $ticks")
    }

    override fun showBossBar(bar: BossBar) =
        show("bossbar shown: ${bar.name().plain()} ${bar.color()} ${bar.overlay()} progress ${bar.progress()}")

    override fun hideBossBar(bar: BossBar) = show("bossbar hidden: ${bar.name().plain()} progress ${bar.progress()}")
}

class Firework internal constructor(private val world: World, private val location: Location) : Entity {
    // The rocket takes its looks, and goes up, when its meta is set.
    var fireworkMeta = FireworkMeta()
        set(value) {
            field = value
            world.show("firework launched at $location: power ${value.power} ${value.effects}")
        }

    fun detonate() = world.show("firework detonated at $location")
}
