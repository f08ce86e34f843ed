/*
 * Expands player-related tokens in a message string and returns plain text. It fills the built-in
 * tokens first, then passes the result to PlaceholderAPI when that plugin is enabled.
 * PlaceholderAPI is reached only through reflection, so it is never needed at compile or load
 * time.
 */
package net.brinotor.aurajoin.util

import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

object PlaceholderUtil {

    fun apply(player: Player, message: String): String {
        // For example, "Hi %player% (%online%/%max_players%)" for Steve with 3 online and a limit
        // of 20 becomes "Hi Steve (3/20)". The display name is flattened to plain text, so any
        // formatting it had is lost.
        var result = message
            .replace("%player%", player.name)
            .replace("%displayname%", PlainTextComponentSerializer.plainText().serialize(player.displayName()))
            .replace("%world%", player.world.name)
            .replace("%online%", Bukkit.getOnlinePlayers().size.toString())
            .replace("%max_players%", Bukkit.getMaxPlayers().toString())

        // The enabled check skips the reflective lookup when PlaceholderAPI is not running.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            result = applyPlaceholderApi(player, result)
        }

        return result
    }

    // Calls PlaceholderAPI reflectively so it stays an optional dependency; falls back to the input on any failure.
    private fun applyPlaceholderApi(player: OfflinePlayer, message: String): String {
        return try {
            val placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
            val method = placeholderApi.getMethod("setPlaceholders", OfflinePlayer::class.java, String::class.java)
            // The receiver is null because setPlaceholders is static. A null or non-String result
            // falls back to the unchanged message.
            method.invoke(null, player, message) as? String ?: message
        } catch (e: Exception) {
            message
        }
    }
}
