// Stand-in for a Paper 1.21 server, which no registry we reach serves. It loads the plug-in that
// plugin.yml names, runs the scheduler tick by tick, fires the events of joins, quits, respawns,
// damage and moves, runs commands, and prints what each player is shown. It knows nothing of
// the plug-in it runs.
package org.bukkit

import io.papermc.paper.plugin.configuration.PluginMeta
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.UUID

/** [root] is the run folder; each plug-in's data folder is root/plugins/NAME. */
class Server(private val root: File) : Audience {
    val scheduler = BukkitScheduler()
    val pluginManager = PluginManager()
    val consoleSender = ConsoleCommandSender()
    val maxPlayers = 20
    private val players = linkedMapOf<String, Player>()
    private val joinedBefore = mutableSetOf<String>()
    private val worlds = mutableMapOf<String, World>()
    internal val commands = mutableMapOf<String, PluginCommand>()

    init {
        Bukkit.server = this
    }

    val onlinePlayers: Collection<Player>
        get() = players.values.toList()

    fun getPlayer(id: UUID): Player? = players.values.find { it.uniqueId == id }

    fun getPlayer(name: String): Player? = players[name]

    // A server message reaches every online player and the console.
    override fun sendMessage(message: Component) = (onlinePlayers + consoleSender).forEach { it.sendMessage(message) }

    fun log(line: String) = consoleSender.show(line)

    /** Makes the plug-in whose plugin.yml is on the classpath, with the commands it declares. */
    fun load(): JavaPlugin {
        val meta = javaClass.getResourceAsStream("/plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        val name = meta.getValue("name").toString()
        val plugin = Class.forName(meta.getValue("main").toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.setUp(this, PluginMeta(name, meta["version"].toString()), File(root, "plugins/$name"))
        (meta["commands"] as? Map<*, *>)?.keys?.forEach { commands[it.toString()] = PluginCommand(it.toString()) }
        return plugin
    }

    fun enable(plugin: JavaPlugin) {
        plugin.onEnable()
        pluginManager.enabled += plugin.pluginMeta.name
    }

    fun disable(plugin: JavaPlugin) {
        plugin.onDisable()
        pluginManager.enabled -= plugin.pluginMeta.name
        pluginManager.unregister(plugin)
        scheduler.cancelTasks(plugin)
    }

    fun tick(times: Int = 1) = repeat(times) { scheduler.tick() }

    /** A player has exactly the [permissions] given. */
    fun join(name: String, world: String = "world", vararg permissions: String): Player {
        val location = Location(worlds.getOrPut(world) { World(world, this) }, 0.0, 64.0, 0.0)
        val player = Player(name, location, permissions.toSet(), !joinedBefore.add(name))
        players[name] = player
        val event = pluginManager.callEvent(PlayerJoinEvent(player, Component.text("$name joined the game")))
        event.joinMessage()?.let(::sendMessage)
        return player
    }

    fun quit(player: Player) {
        pluginManager.callEvent(PlayerQuitEvent(player))
        players.remove(player.name)
        player.isOnline = false
    }

    fun respawn(player: Player) = pluginManager.callEvent(PlayerRespawnEvent(player))

    /** Tells whether a handler cancelled the damage. */
    fun damage(player: Player): Boolean = pluginManager.callEvent(EntityDamageEvent(player)).isCancelled

    fun move(player: Player, x: Double, y: Double, z: Double) {
        player.location = pluginManager.callEvent(PlayerMoveEvent(player, player.location, player.location.copy(x = x, y = y, z = z))).to
    }

    /** A line that no plug-in command owns stands for a vanilla command: it is only logged. */
    fun dispatchCommand(sender: CommandSender, line: String): Boolean {
        log("${sender.name} issued server command: /$line")
        val args = line.split(" ")
        return commands[args[0].lowercase()]?.execute(sender, args[0], args.drop(1).toTypedArray()) ?: false
    }

    fun tabComplete(sender: CommandSender, line: String): List<String> {
        val args = line.split(" ")
        return commands[args[0].lowercase()]?.tabComplete(sender, args[0], args.drop(1).toTypedArray()).orEmpty()
    }
}
