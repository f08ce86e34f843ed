// Stand-in for Paper's JavaPlugin: the stand-in Server hands a plug-in its server, plugin.yml
// values and data folder before onEnable.
package org.bukkit.plugin.java

import io.papermc.paper.plugin.configuration.PluginMeta
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.logging.LogRecord
import java.util.logging.Logger

abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var pluginMeta: PluginMeta
        private set
    private lateinit var configFile: File
    var config = ConfigurationSection(emptyMap<String, Any>())
        private set

    // Lines go to the server console.
    val logger: Logger = object : Logger(null, null) {
        override fun log(record: LogRecord) = server.log("[${record.level}] [${pluginMeta.name}] ${record.message}")
    }

    internal fun setUp(server: Server, meta: PluginMeta, dataFolder: File) {
        this.server = server
        pluginMeta = meta
        configFile = File(dataFolder, "config.yml")
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = server.commands[name]

    /** Copies the bundled config.yml into the data folder when none is there. */
    fun saveDefaultConfig() {
        if (configFile.exists()) return
        configFile.parentFile.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { configFile.writeBytes(it.readBytes()) }
    }

    fun reloadConfig() {
        val values = if (configFile.exists()) Yaml().load<Map<*, *>?>(configFile.readText()) else null
        config = ConfigurationSection(values.orEmpty())
    }
}
