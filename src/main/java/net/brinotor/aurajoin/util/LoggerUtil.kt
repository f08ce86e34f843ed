/*
 * Writes plugin log output through the plugin's own logger; debug lines are logged at info level
 * with a "[Debug]" tag, and only while the config's debug flag is on.
 */
package net.brinotor.aurajoin.util

import net.brinotor.aurajoin.AuraJoinPlugin

object LoggerUtil {

    fun info(plugin: AuraJoinPlugin, message: String) {
        plugin.logger.info(message)
    }

    fun warn(plugin: AuraJoinPlugin, message: String) {
        plugin.logger.warning(message)
    }

    fun debug(plugin: AuraJoinPlugin, message: String) {
        // The flag is read from the config manager on each call, not cached here.
        if (plugin.configManager.debug) {
            plugin.logger.info("[Debug] $message")
        }
    }
}
