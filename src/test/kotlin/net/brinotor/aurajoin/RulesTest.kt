/*
 * Checks the rules the end-to-end jobs rest on by calling the managers and step parsers directly:
 * sequence choice and its fallbacks, warnings while loading, setting defaults and clamping,
 * lenient step parsing, cooldown exemptions, command permissions, restarted playback and
 * overlapping freezes. Several tests rewrite config.yml and reload through the console, keeping
 * manager references taken before the reload.
 */
package net.brinotor.aurajoin

import net.brinotor.aurajoin.sequence.step.BossbarStep
import net.brinotor.aurajoin.sequence.step.CommandStep
import net.brinotor.aurajoin.sequence.step.EffectStep
import net.brinotor.aurajoin.sequence.step.FireworkStep
import net.brinotor.aurajoin.sequence.step.FreezeStep
import net.kyori.adventure.bossbar.BossBar
import org.bukkit.Color
import org.bukkit.FireworkEffect
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules and error paths the jobs rest on. */
class RulesTest : PluginTest() {
    @Test
    fun `findBestSequence tries first join, random group, priority, default, first loaded, empty`() {
        start(
            """
            settings: {default-random-group: gone}
            sequences:
              first_join: {first-join-only: true, permission: vip}
              fj_a: {first-join-only: true, priority: 5}
              fj_b: {first-join-only: true, priority: 5}
              alpha: {priority: 3}
              beta: {priority: 3}
              nether: {priority: 9, worlds: [World_Nether]}
              staff: {priority: 9, permission: staff}
            """
        )
        val manager = plugin.sequenceManager
        val steve = server.join("Steve")
        // Vip holds the vip permission and this is a first join, so first_join wins.
        assertEquals("first_join", manager.findBestSequence(server.join("Vip", "world", "vip"), true).name)
        // Without vip, first_join drops out; fj_a and fj_b tie at 5 and the later one, fj_b, is
        // expected.
        assertEquals("fj_b", manager.findBestSequence(steve, true).name)
        // On a later join nether needs another world and staff a permission, so the tie at 3 goes
        // to the later beta.
        assertEquals("beta", manager.findBestSequence(steve).name)
        // The world listed as World_Nether matches world_nether, so world names compare ignoring
        // case.
        assertEquals("nether", manager.findBestSequence(server.join("Nea", "world_nether")).name)
        assertEquals("staff", manager.findBestSequence(server.join("Sam", "world", "staff")).name)
        assertContains(log, "[WARNING] [AuraJoin] Default random group 'gone' does not exist.")

        val fallbacks = listOf(
            "settings: {default-sequence: fallback}\nsequences: {first: {worlds: [none]}, fallback: {permission: staff}}",
            "sequences: {first: {worlds: [none]}, second: {worlds: [none]}}",
            "sequences: {}"
        )
        // The same manager answers after each reload.
        val picked = fallbacks.map {
            writeConfig(it)
            console("aurajoin reload")
            manager.findBestSequence(steve).name
        }
        // "fallback" is chosen though Steve lacks its staff permission; with no default named, the
        // first loaded sequence is used; with none at all, a sequence named "empty" comes back.
        assertEquals(listOf("fallback", "first", "empty"), picked)
    }

    @Test
    fun `loading warns about bad sequences and groups, and names ignore case`() {
        start("random-groups: {g: {sequences: [a, ghost]}, none: {sequences: []}}\nsequences: {A: {}, broken: 5}")
        assertContains(log, "[WARNING] [AuraJoin] Sequence 'broken' is not a configuration section.")
        assertContains(log, "[WARNING] [AuraJoin] Random group 'g' references unknown sequence 'ghost'.")
        assertContains(log, "[WARNING] [AuraJoin] Random group 'none' does not contain any sequences.")
        // Lookup by name ignores case, while the stored name keeps its "A".
        assertEquals("A", plugin.sequenceManager.getSequence("a")?.name)
        writeConfig("settings: {}")
        console("aurajoin reload")
        assertContains(log, "[WARNING] [AuraJoin] No sequences section found in config.yml.")
    }

    @Test
    fun `settings fall back to defaults and negative times are raised to 0`() {
        start("sequences: {}")
        with(plugin.configManager) {
            assertEquals(listOf(false, true, false, true), listOf(debug, disableVanillaJoinMessage, cooldownEnabled, invincibilityEnabled))
            assertEquals(listOf("default", "first_join", "", "aurajoin.cooldown.bypass"), listOf(defaultSequence, firstJoinSequence, defaultRandomGroup, cooldownBypassPermission))
            // Join delay 0 ticks, cooldown 300 seconds, invincibility 5 seconds.
            assertEquals(listOf(0L, 300L, 5L), listOf(joinDelayTicks, cooldownSeconds, invincibilitySeconds))
            assertEquals("", message("no-such-message"))
        }
        writeConfig("settings: {join-delay-ticks: -20, disable-vanilla-join-message: false, cooldown: {seconds: -5}, invincibility: {seconds: -1}}")
        console("aurajoin reload")
        with(plugin.configManager) {
            // Every negative time is raised to 0.
            assertEquals(listOf(0L, 0L, 0L), listOf(joinDelayTicks, cooldownSeconds, invincibilitySeconds))
        }
        val steve = server.join("Steve")
        // With invincibility at 0 seconds nothing is cancelled, and with the vanilla message kept
        // the join line reaches the log.
        assertFalse(server.damage(steve))
        assertContains(log, "Steve joined the game")
    }

    @Test
    fun `step parsers keep their defaults for bad values`() {
        start("sequences: {}")
        assertEquals(
            FireworkStep(1, listOf(Color.fromRGB(0xFF0000)), emptyList(), FireworkEffect.Type.BALL_LARGE, false, true, false),
            FireworkStep.from(mapOf("colors" to listOf("#FFF", "ff0000"), "fade-colors" to 5, "type-effect" to "huge", "flicker" to "yes", "trail" to "TRUE"), plugin)
        )
        assertContains(log, "[WARNING] [AuraJoin] Invalid firework colors color '#FFF'. Skipping it.")
        assertContains(log, "[WARNING] [AuraJoin] Invalid firework type 'huge'. Falling back to BALL_LARGE.")
        assertEquals(
            BossbarStep("", BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS, 1f, 80L, true),
            BossbarStep.from(mapOf("color" to "pinkish", "overlay" to 3, "animate-progress" to "no"))
        )
        // A single string under "commands" becomes a one-item list and wins over "command".
        assertEquals(CommandStep(listOf("a")), CommandStep.from(mapOf("commands" to "a", "command" to listOf("b"))))
        assertEquals(CommandStep(emptyList()), CommandStep.from(mapOf("command" to 7)))
        assertEquals(EffectStep("GLOWING", 60, 0, false, true, true), EffectStep.from(mapOf("duration" to "long", "ambient" to "True", "particles" to "1")))
        assertEquals(FreezeStep(60L, true, true, false), FreezeStep.from(mapOf("duration" to "x", "slowness" to "yes", "prevent-movement" to 1)))
    }

    @Test
    fun `cooldown spares first joins, bypass holders, and a zero or disabled cooldown`() {
        start("settings: {cooldown: {enabled: true, seconds: 60}}\nsequences: {}")
        val cooldown = plugin.cooldownManager
        val steve = server.join("Steve")
        val boss = server.join("Boss", "world", "aurajoin.cooldown.bypass")
        val newcomer = server.join("New")
        cooldown.markPlayed(steve, false)
        cooldown.markPlayed(boss, false)
        cooldown.markPlayed(newcomer, true)
        // Steve is blocked only on a later join; the bypass holder never is, and a play marked as
        // a first join starts no cooldown.
        assertEquals(listOf(true, false, false, false), listOf(cooldown.isBlocked(steve, false), cooldown.isBlocked(steve, true), cooldown.isBlocked(boss, false), cooldown.isBlocked(newcomer, false)))
        // The marks survive the reload, so only the changed setting can unblock Steve.
        val blocked = listOf("seconds: 0", "enabled: false").map {
            writeConfig("settings: {cooldown: {enabled: true, $it}}")
            console("aurajoin reload")
            cooldown.isBlocked(steve, false)
        }
        assertEquals(listOf(false, false), blocked)
    }

    @Test
    fun `subcommands refuse senders without their permission, and preview the console`() {
        start()
        val steve = server.join("Steve")
        val viewer = server.join("Viewer", "world", "aurajoin.preview")
        listOf("reload", "list", "preview").forEach { server.dispatchCommand(steve, "aurajoin $it") }
        server.dispatchCommand(viewer, "aurajoin preview default")
        val refusal = "[AuraJoin] You do not have permission."
        // Steve has no permissions, so all three subcommands refuse him.
        assertEquals(List(3) { refusal }, steve.seen)
        // aurajoin.preview alone does not cover a preview that names a sequence.
        assertEquals(listOf(refusal), viewer.seen)
        console("aurajoin preview")
        assertEquals("[AuraJoin] This command can only be used by players.", log.last())
    }

    @Test
    fun `playing again stops the earlier playback first`() {
        start("sequences: {s: {steps: [{type: bossbar, message: Boss, duration: 100}, {type: wait, ticks: 5}, {type: title, title: End}]}}")
        val steve = server.join("Steve", "world", "aurajoin.preview")
        server.tick()
        server.dispatchCommand(steve, "aurajoin preview")
        server.tick(10)
        // The restart stops the join playback, whose boss bar is hidden at index 2.
        assertTrue(steve.seen[2].startsWith("bossbar hidden: Boss"))
        // A single "End" shows the first playback never reached its title.
        assertEquals(listOf("End"), titles(steve))
    }

    @Test
    fun `a new freeze outlasts the older timer, and one without prevent-movement lets the player walk`() {
        start("sequences: {}")
        val steve = server.join("Steve")
        plugin.freezeManager.freeze(steve.uniqueId, 5, false, false, true)
        // The first freeze lasts 5 ticks from tick 0 and the second from tick 3, so at tick 6 the
        // older timer has run out but the player must still be held.
        server.tick(3)
        plugin.freezeManager.freeze(steve.uniqueId, 5, false, false, true)
        server.tick(3)
        server.move(steve, 1.0, 64.0, 0.0)
        assertEquals(0.0, steve.location.x)
        // A freeze without prevent-movement replaces the current one and lets the move through.
        plugin.freezeManager.freeze(steve.uniqueId, 5, false, false, false)
        server.move(steve, 1.0, 64.0, 0.0)
        assertEquals(1.0, steve.location.x)
    }
}
