// The start of the stand-in Paper server: it does the host's part and no more. It runs the
// plug-in from plugin.yml on the run folder run/, ticks 20 times a second, and takes console
// lines; the README lists them.
package standin

import org.bukkit.Server
import org.bukkit.plugin.java.JavaPlugin
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val server = Server(File("run"))
    if ("--placeholderapi" in args) server.pluginManager.enabled += "PlaceholderAPI"
    val plugin = server.load()
    server.enable(plugin)

    // Lines are read on their own thread and run between ticks; the end of input stops the server.
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    while (true) {
        Thread.sleep(50)
        server.tick()
        while (true) {
            val line = lines.poll() ?: break
            runCatching { runLine(server, plugin, line) }.onFailure { println("Could not run '$line': $it") }
        }
    }
}

private fun runLine(server: Server, plugin: JavaPlugin, line: String) {
    val words = line.trim().split(Regex(" +"))
    val player by lazy { server.getPlayer(words[1]) ?: error("${words[1]} is not online") }
    when (words[0]) {
        "join" -> server.join(words[1], words.getOrElse(2) { "world" }, *words.drop(3).toTypedArray())
        "quit" -> server.quit(player)
        "respawn" -> server.respawn(player)
        "damage" -> println(if (server.damage(player)) "Damage to ${player.name} was cancelled." else "${player.name} took damage.")
        "move" -> {
            server.move(player, words[2].toDouble(), words[3].toDouble(), words[4].toDouble())
            println("${player.name} is at ${player.location}")
        }
        "as" -> server.dispatchCommand(player, words.drop(2).joinToString(" "))
        // The rest of the line is kept as typed: a trailing space asks for the next argument.
        "tab" -> {
            val sender = if (words[1] == "console") server.consoleSender else player
            println(server.tabComplete(sender, line.trimStart().substringAfter(' ').substringAfter(' ')))
        }
        "placeholderapi" -> if (words.getOrNull(1) == "off") server.pluginManager.enabled -= "PlaceholderAPI" else server.pluginManager.enabled += "PlaceholderAPI"
        "stop" -> {
            server.disable(plugin)
            exitProcess(0)
        }
        "" -> {}
        else -> server.dispatchCommand(server.consoleSender, line.trim())
    }
}
