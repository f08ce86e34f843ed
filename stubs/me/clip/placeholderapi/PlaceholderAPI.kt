// Stand-in for the PlaceholderAPI plug-in, which no registry we reach serves: the one call AuraJoin
// makes, filling the player-name placeholder. The stand-in server counts the plug-in as enabled
// only when asked (start option --placeholderapi, console line "placeholderapi on").
package me.clip.placeholderapi

import org.bukkit.OfflinePlayer

object PlaceholderAPI {
    @JvmStatic
    fun setPlaceholders(player: OfflinePlayer, text: String): String = text.replace("%player_name%", player.name)
}
