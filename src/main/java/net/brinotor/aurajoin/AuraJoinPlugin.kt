/*
 * Bukkit plugin entry point that builds the managers, loads config and sequences, and wires up the
 * /aurajoin command and the event listeners. On join, the player is protected at once. After the
 * configured delay, the best sequence is chosen and the cooldown checked, then the sequence is
 * played and recorded. Respawns re-apply protection one tick later. On disable, running sequences
 * are cancelled and freeze and invincibility state is cleared.
 */
package net.brinotor.aurajoin

import net.brinotor.aurajoin.command.AuraJoinCommand
import net.brinotor.aurajoin.command.AuraJoinTabCompleter
import net.brinotor.aurajoin.config.ConfigManager
import net.brinotor.aurajoin.sequence.CooldownManager
import net.brinotor.aurajoin.sequence.FreezeManager
import net.brinotor.aurajoin.sequence.InvincibilityManager
import net.brinotor.aurajoin.sequence.SequenceManager
import net.brinotor.aurajoin.sequence.SequencePlayer
import net.brinotor.aurajoin.util.LoggerUtil

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.plugin.java.JavaPlugin

class AuraJoinPlugin : JavaPlugin(), Listener {

    lateinit var configManager: ConfigManager
        private set
    lateinit var sequenceManager: SequenceManager
        private set
    lateinit var sequencePlayer: SequencePlayer
        private set
    lateinit var cooldownManager: CooldownManager
        private set
    lateinit var freezeManager: FreezeManager
        private set
    lateinit var invincibilityManager: InvincibilityManager
        private set

    override fun onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so the reload below always
        // has a file to read.
        saveDefaultConfig()
        configManager = ConfigManager(this)
        cooldownManager = CooldownManager(this)
        freezeManager = FreezeManager(this)
        invincibilityManager = InvincibilityManager(this)
        sequenceManager = SequenceManager(this)
        sequencePlayer = SequencePlayer(this)
        // Must come after every manager is constructed, because the reload calls into
        // configManager and sequenceManager.
        reloadAuraJoin()

        val command = AuraJoinCommand(this)
        getCommand("aurajoin")?.setExecutor(command)
        getCommand("aurajoin")?.tabCompleter = AuraJoinTabCompleter(this)

        server.pluginManager.registerEvents(this, this)
        server.pluginManager.registerEvents(freezeManager, this)
        server.pluginManager.registerEvents(invincibilityManager, this)

        LoggerUtil.info(this, "AuraJoin enabled with ${sequenceManager.sequences.size} sequence(s).")
    }

    override fun onDisable() {
        // The isInitialized guards let shutdown proceed even if onEnable threw before assigning
        // these fields.
        if (::sequencePlayer.isInitialized) sequencePlayer.cancelAll()
        if (::freezeManager.isInitialized) freezeManager.clearAll()
        if (::invincibilityManager.isInitialized) invincibilityManager.clearAll()
    }

    fun reloadAuraJoin() {
        // The config file is re-read from disk first, so both loads below see its current
        // contents.
        reloadConfig()
        configManager.load()
        sequenceManager.load()
    }

    @EventHandler
    fun onPlayerJoin(event: PlayerJoinEvent) {
        if (configManager.disableVanillaJoinMessage) {
            event.joinMessage(null)
        }

        val player = event.player
        // Captured before the delay, so the flag reflects the state at join time rather than when
        // the task runs.
        val firstJoin = !player.hasPlayedBefore()
        // Protection starts immediately, covering the delay before any sequence plays.
        invincibilityManager.protect(player)

        server.scheduler.runTaskLater(this, Runnable {
            // The player may have quit during the joinDelayTicks wait.
            if (!player.isOnline) return@Runnable
            val sequence = sequenceManager.findBestSequence(player, firstJoin)
            // A blocked player skips both play and markPlayed, so a blocked join never refreshes
            // the cooldown.
            if (cooldownManager.isBlocked(player, firstJoin)) {
                LoggerUtil.debug(this, "Cooldown blocked the join sequence of ${player.name}.")
                return@Runnable
            }
            LoggerUtil.debug(this, "Playing sequence '${sequence.name}' for ${player.name} (first join: $firstJoin).")
            sequencePlayer.play(player, sequence)
            cooldownManager.markPlayed(player, firstJoin)
        }, configManager.joinDelayTicks)
    }

    @EventHandler
    fun onPlayerRespawn(event: PlayerRespawnEvent) {
        // Deferred by one tick so protection is applied after the respawn event has been handled.
        server.scheduler.runTaskLater(this, Runnable {
            if (event.player.isOnline) invincibilityManager.protect(event.player)
        }, 1L)
    }
}
