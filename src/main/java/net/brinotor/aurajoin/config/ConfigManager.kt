/*
 * Holds the plugin's settings, read from the "settings" section of the plugin configuration, and
 * builds chat message strings. load() copies each value into a property that only this class can
 * set. Missing sections or keys fall back to built-in defaults, and numeric values are clamped at
 * zero. The properties keep their declared defaults until load() runs. message() reads
 * plugin.config on every call rather than caching, and uses fallbackMessages for any key the
 * configuration lacks.
 */
package net.brinotor.aurajoin.config

import net.brinotor.aurajoin.AuraJoinPlugin

class ConfigManager(private val plugin: AuraJoinPlugin) {
    var debug = false
        private set

    var defaultSequence = "default"
        private set

    var firstJoinSequence = "first_join"
        private set

    var defaultRandomGroup = ""
        private set

    var joinDelayTicks = 0L
        private set

    var disableVanillaJoinMessage = true
        private set

    var cooldownEnabled = false
        private set

    var cooldownSeconds = 300L
        private set

    var cooldownBypassPermission = "aurajoin.cooldown.bypass"
        private set

    var invincibilityEnabled = true
        private set

    var invincibilitySeconds = 5L
        private set

    /**
     * Used when messages.<key> is absent; a key that is neither configured nor listed here yields
     * an empty string.
     */
    private val fallbackMessages = mapOf(
        "prefix" to "<dark_gray>[<gradient:#6c63ff:#a29bfe>AuraJoin</gradient><dark_gray>] <gray>",
        "no-permission" to "%prefix%<red>You do not have permission.",
        "reload-success" to "%prefix%<green>Configuration reloaded successfully. <gray>Loaded <white>%count%</white> sequence(s).",
        "sequence-not-found" to "%prefix%<red>Sequence not found: <white>%sequence%</white>",
        "preview-playing" to "%prefix%<gray>Playing preview for sequence: <white>%sequence%</white>",
        "player-only" to "%prefix%<red>This command can only be used by players.",
        "list-header" to "%prefix%<gray>Loaded sequences:",
        "invalid-usage" to "%prefix%<red>Invalid usage. Use <white>/aurajoin help</white>.",
        "help-header" to "%prefix%<gray>Commands",
        "help-reload" to "<dark_gray>- <white>/aurajoin reload</white> <gray>Reloads the configuration.",
        "help-preview" to "<dark_gray>- <white>/aurajoin preview</white> <gray>Previews your assigned sequence.",
        "help-preview-sequence" to "<dark_gray>- <white>/aurajoin preview <sequence></white> <gray>Previews a specific sequence.",
        "help-list" to "<dark_gray>- <white>/aurajoin list</white> <gray>Lists loaded sequences.",
        "help-info" to "<dark_gray>- <white>/aurajoin info</white> <gray>Shows plugin information.",
        "made-by" to "%prefix%<gray>Made by <gradient:#6c63ff:#a29bfe><bold>Example Studio</bold></gradient><dark_gray>.",
        "info-name" to "%prefix%<gradient:#6c63ff:#a29bfe><bold>AuraJoin</bold></gradient> <dark_gray>| <gray>Version <white>%version%</white>",
        "info-author" to "%prefix%<gray>Made by <gradient:#6c63ff:#a29bfe><bold>Example Studio</bold></gradient>"
    )

    /**
     * Each setting is read with a default, and a second default follows the elvis, because the
     * whole settings section may be null.
     */
    fun load() {
        val settings = plugin.config.getConfigurationSection("settings")
        debug = settings?.getBoolean("debug", false) ?: false
        defaultSequence = settings?.getString("default-sequence", "default") ?: "default"
        firstJoinSequence = settings?.getString("first-join-sequence", "first_join") ?: "first_join"
        defaultRandomGroup = settings?.getString("default-random-group", "") ?: ""
        // A negative value is raised to zero, so -20 becomes 0 ticks; cooldown and invincibility
        // seconds are clamped the same way.
        joinDelayTicks = settings?.getLong("join-delay-ticks", 0L)?.coerceAtLeast(0L) ?: 0L
        disableVanillaJoinMessage = settings?.getBoolean("disable-vanilla-join-message", true) ?: true

        val cooldown = settings?.getConfigurationSection("cooldown")
        cooldownEnabled = cooldown?.getBoolean("enabled", false) ?: false
        cooldownSeconds = cooldown?.getLong("seconds", 300L)?.coerceAtLeast(0L) ?: 300L
        cooldownBypassPermission = cooldown?.getString("bypass-permission", "aurajoin.cooldown.bypass") ?: "aurajoin.cooldown.bypass"

        val invincibility = settings?.getConfigurationSection("invincibility")
        invincibilityEnabled = invincibility?.getBoolean("enabled", true) ?: true
        invincibilitySeconds = invincibility?.getLong("seconds", 5L)?.coerceAtLeast(0L) ?: 5L
    }

    /**
     * %prefix% is replaced first and caller placeholders after, so message("reload-success",
     * mapOf("count" to "3")) yields the prefix followed by "...Loaded <white>3</white>
     * sequence(s)." Placeholders are plain text swaps: a name with no matching %name% in the
     * message is ignored.
     */
    fun message(key: String, placeholders: Map<String, String> = emptyMap()): String {
        val prefix = plugin.config.getString("messages.prefix", fallbackMessages.getValue("prefix")) ?: fallbackMessages.getValue("prefix")
        // getString can return null, and the elvis chain then falls back to the built-in text.
        var message = plugin.config.getString("messages.$key", fallbackMessages[key] ?: "") ?: fallbackMessages[key] ?: ""
        message = message.replace("%prefix%", prefix)

        for ((placeholder, value) in placeholders) {
            message = message.replace("%$placeholder%", value)
        }

        return message
    }
}
