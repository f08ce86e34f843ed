package net.brinotor.aurajoin

import org.bukkit.Server
import org.bukkit.entity.Player
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs the plug-in as the server joins it: the stand-in server loads the main that plugin.yml
 * names and enables it on a temporary data folder.
 */
abstract class PluginTest {
    @TempDir
    lateinit var root: File
    lateinit var server: Server
    lateinit var plugin: AuraJoinPlugin

    /** What the console logged and was sent. */
    val log: MutableList<String>
        get() = server.consoleSender.seen

    /** With [config], that is the config.yml the plug-in finds; without it, the bundled one is written. */
    fun start(config: String? = null) {
        server = Server(root)
        plugin = server.load() as AuraJoinPlugin
        config?.let(::writeConfig)
        server.enable(plugin)
    }

    fun writeConfig(config: String) = File(root, "plugins/AuraJoin/config.yml").run {
        parentFile.mkdirs()
        writeText(config.trimIndent())
    }

    /** Starts with one sequence "s" of [steps], YAML maps, then Steve joins and [ticks] pass. */
    fun play(vararg steps: String, ticks: Int = 1): Player {
        start("sequences: {s: {steps: [${steps.joinToString()}]}}")
        return server.join("Steve").also { server.tick(ticks) }
    }

    /** The titles [player] was shown, without subtitle and times. */
    fun titles(player: Player) = player.seen.filter { it.startsWith("title: ") }.map { it.removePrefix("title: ").substringBefore(" |") }

    fun console(line: String) = server.dispatchCommand(server.consoleSender, line)
}
