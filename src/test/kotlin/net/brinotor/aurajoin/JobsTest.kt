/*
 * Runs the plug-in end to end on a fresh test server per test: each test writes a config, joins
 * and quits players, advances scheduler ticks or sends commands, then checks the lines a player or
 * the console was shown. The PluginTest helpers carry this: play builds a config with one sequence
 * "s" of the given steps, joins Steve and ticks; titles keeps only title text. Time passes only
 * through server.tick, except in the invincibility test, which sleeps in real time.
 */
package net.brinotor.aurajoin

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** One test a job of ../shared/JOBS.md, numbered as there. */
class JobsTest : PluginTest() {
    @Test
    fun `1 enable writes the bundled config and loads its sequences`() {
        // With no argument start writes no config.yml, so the file must be created by the plug-in;
        // the count of 2 is what the bundled config holds.
        start()
        assertTrue(File(root, "plugins/AuraJoin/config.yml").exists())
        assertContains(log, "[INFO] [AuraJoin] AuraJoin enabled with 2 sequence(s).")
    }

    @Test
    fun `2 disable stops sequences, lifts freezes and drops protection`() {
        // Two ticks let both steps start, so a boss bar is showing and a movement freeze is active
        // at the moment the plug-in is disabled.
        val steve = play("{type: bossbar, message: Boss, duration: 100}", "{type: freeze, duration: 100, prevent-movement: true}", ticks = 2)
        // Called directly, because the server stops sending events to a disabled plug-in.
        plugin.onDisable()
        assertTrue(steve.seen.last().startsWith("bossbar hidden: Boss"))
        // Moving to x 5 and keeping it, plus uncancelled damage, shows both the freeze and join
        // protection were lifted.
        server.move(steve, 5.0, 64.0, 0.0)
        assertEquals(5.0, steve.location.x)
        assertFalse(server.damage(steve))
    }

    @Test
    fun `3 a join hides the vanilla message, protects, and plays after the delay`() {
        start(
            """
            settings: {join-delay-ticks: 3}
            sequences:
              first_join: {first-join-only: true, steps: [{type: title, title: First}]}
              default: {steps: [{type: title, title: Back}]}
            """
        )
        // Damage is already cancelled at the join, before any step plays.
        val steve = server.join("Steve")
        assertTrue(server.damage(steve))
        // With join-delay-ticks 3, two ticks show nothing and the third shows the first-join
        // title.
        server.tick(2)
        assertEquals(emptyList(), steve.seen)
        server.tick()
        assertEquals(listOf("First"), titles(steve))
        server.quit(steve)
        // The server remembers Steve's name, so this join is not a first join and the default
        // sequence plays after its 3 ticks.
        assertEquals(listOf("Back"), titles(server.join("Steve").also { server.tick(3) }))
        // The server sends the join message to the console only if the event still holds one, so
        // no "joined the game" line means the plug-in cleared it.
        assertFalse(log.any { "joined the game" in it })
    }

    @Test
    fun `4 the random group picks one of its sequences`() {
        start(
            """
            settings: {default-random-group: g}
            random-groups: {g: {sequences: [a, b]}}
            sequences: {a: {steps: [{type: title, title: A}]}, b: {steps: [{type: title, title: B}]}, c: {priority: 9}}
            """
        )
        // Twenty joins give the random picks room to land on both a and b; the set of shown titles
        // must be exactly A and B, though c has the higher priority.
        val players = (1..20).map { server.join("P$it") }
        server.tick()
        assertEquals(setOf("A", "B"), players.flatMap(::titles).toSet())
    }

    @Test
    fun `5 a rejoin inside the cooldown plays nothing`() {
        start("settings: {cooldown: {enabled: true, seconds: 60}}\nsequences: {default: {steps: [{type: title, title: Hi}]}}")
        // Each join makes a new Player, so each count covers one session: the first join plays,
        // the second also plays because a first join starts no cooldown, and the third falls
        // inside the 60 seconds.
        val shown = (1..3).map { server.join("Steve").also { server.tick() }.also(server::quit).seen.size }
        assertEquals(listOf(1, 1, 0), shown)
    }

    @Test
    fun `6 damage is cancelled after a join and a respawn until it expires or the player quits`() {
        start("settings: {invincibility: {seconds: 1}}\nsequences: {}")
        val steve = server.join("Steve")
        assertTrue(server.damage(steve))
        // Invincibility is measured in real time, so the test sleeps past the 1 second instead of
        // ticking.
        Thread.sleep(1100)
        assertFalse(server.damage(steve))
        // A respawn grants protection again, checked after one tick.
        server.respawn(steve)
        server.tick()
        assertTrue(server.damage(steve))
        // After the quit, damage to the old player object is no longer cancelled.
        server.quit(steve)
        assertFalse(server.damage(steve))
    }

    @Test
    fun `7 quitting stops the rest of the sequence and runs its cleanups`() {
        // The quit comes at tick 2, inside the 5-tick wait, so the title step would only be
        // reached later.
        val steve = play("{type: bossbar, message: Boss, duration: 100}", "{type: wait, ticks: 5}", "{type: title, title: Later}", ticks = 2)
        server.quit(steve)
        // Ten more ticks are well past the wait; the title still never shows and the boss bar's
        // cleanup has hidden it.
        server.tick(10)
        assertTrue(steve.seen.last().startsWith("bossbar hidden: Boss"))
        assertEquals(emptyList(), titles(steve))
    }

    @Test
    fun `8 debug logs the chosen sequence and a cooldown block`() {
        start("settings: {debug: true, cooldown: {enabled: true}}\nsequences: {default: {}}")
        // Of the three joins the first two play and the third is blocked, since the cooldown runs
        // with its default length.
        repeat(3) { server.quit(server.join("Steve").also { server.tick() }) }
        assertContains(log, "[INFO] [AuraJoin] [Debug] Playing sequence 'default' for Steve (first join: true).")
        assertContains(log, "[INFO] [AuraJoin] [Debug] Cooldown blocked the join sequence of Steve.")
        // The rewritten config leaves out debug, so after the reload no debug line may name Alex.
        writeConfig("settings: {cooldown: {enabled: true}}\nsequences: {default: {}}")
        console("aurajoin reload")
        repeat(3) { server.quit(server.join("Alex").also { server.tick() }) }
        assertFalse(log.any { "[Debug]" in it && "Alex" in it })
    }

    @Test
    fun `9 title and subtitle steps`() {
        val steve = play("{type: title, title: '<red>Hi', subtitle: Sub, fade-in: 1, stay: 2, fade-out: 3}", "{type: subtitle, subtitle: Only}", ticks = 2)
        // The markup tag does not reach the recorded title, and the subtitle-only step sends an
        // empty title with the default times 10, 40, 20.
        assertEquals(listOf("title: Hi | subtitle: Sub | ticks [1, 2, 3]", "title:  | subtitle: Only | ticks [10, 40, 20]"), steve.seen)
    }

    @Test
    fun `10 the action bar is re-sent every 20 ticks for its duration`() {
        val steve = play("{type: actionbar, message: Bar, duration: 60}", ticks = 100)
        // A 60-tick duration at one send per 20 ticks gives 3 sends, even though 100 ticks pass.
        assertEquals(List(3) { "actionbar: Bar" }, steve.seen)
    }

    @Test
    fun `11 the boss bar drains and is hidden at its end`() {
        val steve = play("{type: bossbar, message: Boss, color: red, overlay: notched_6, progress: 0.5, duration: 4}", ticks = 10)
        // The bar starts at 0.5 and is hidden at 0.125, a quarter of its start.
        assertEquals(listOf("bossbar shown: Boss RED NOTCHED_6 progress 0.5", "bossbar hidden: Boss progress 0.125"), steve.seen)
    }

    @Test
    fun `12 a broadcast reaches every player and the console`() {
        // The broadcast plays once for Steve now and again when Alex joins; server messages reach
        // every online player and the console, so Steve sees both.
        val steve = play("{type: broadcast, message: 'Hi %player%'}")
        server.join("Alex")
        server.tick()
        assertEquals(listOf("Hi Steve", "Hi Alex"), steve.seen)
        assertContains(log, "Hi Alex")
    }

    @Test
    fun `13 a sound plays, an unknown one is logged`() {
        val steve = play("{type: sound, sound: entity.player.levelup, volume: 0.5, pitch: 2}", "{type: sound, sound: 'minecraft:no.such'}", ticks = 2)
        // A key without a namespace is looked up under minecraft, and the pitch of 2 comes back as
        // 2.0.
        assertEquals(listOf("sound minecraft:entity.player.levelup volume 0.5 pitch 2.0"), steve.seen)
        // The second sound has no registry entry, so only a warning naming sequence 's' is logged
        // and nothing plays.
        assertContains(log, "[WARNING] [AuraJoin] Unknown sound 'minecraft:no.such' in sequence 's'.")
    }

    @Test
    fun `14 particles spawn a block above the player, an unknown one is logged`() {
        val steve = play("{type: particle, particle: flame, amount: 5, offset-x: 0, offset-y: 0, offset-z: 0, speed: 0}", "{type: particle, particle: nope}", ticks = 2)
        // Players join at y 64, so y 65 is one block above Steve.
        assertEquals(listOf("particle FLAME x5 at world 0.0 65.0 0.0, offset 0.0 0.0 0.0, speed 0.0"), steve.seen)
        assertContains(log, "[WARNING] [AuraJoin] Unknown particle 'nope' in sequence 's'.")
    }

    @Test
    fun `15 a firework launches with its effect and may detonate at once`() {
        val steve = play(
            "{type: firework, power: 7, colors: ['#FF0000'], fade-colors: ['#00FF00'], type-effect: burst, flicker: true, trail: false, instant-detonate: true}"
        )
        // The requested power 7 is expected to come out as 3, and the colours print in lower case
        // as Color formats them.
        assertEquals(
            listOf(
                "firework launched at world 0.0 64.0 0.0: power 3 [FireworkEffect(type=BURST, colors=[#ff0000], fadeColors=[#00ff00], flicker=true, trail=false)]",
                "firework detonated at world 0.0 64.0 0.0"
            ),
            steve.seen
        )
    }

    @Test
    fun `16 a potion effect by key`() {
        // NamespacedKey rejects upper case, so the expected minecraft:speed shows the plug-in
        // lowers "SPEED" before the lookup.
        val steve = play("{type: effect, effect: SPEED, duration: 100, amplifier: 1, ambient: true, particles: false, icon: false}")
        assertEquals(listOf("effect PotionEffect(type=minecraft:speed, duration=100, amplifier=1, ambient=true, particles=false, icon=false)"), steve.seen)
    }

    @Test
    fun `17 a freeze blinds, slows and reverts moves until it lifts or the player quits`() {
        val steve = play("{type: freeze, duration: 10, prevent-movement: true}")
        assertEquals(
            listOf(
                "effect PotionEffect(type=minecraft:blindness, duration=10, amplifier=0, ambient=false, particles=false, icon=false)",
                "effect PotionEffect(type=minecraft:slowness, duration=10, amplifier=6, ambient=false, particles=false, icon=false)"
            ),
            steve.seen
        )
        // During the freeze the move to x 3 is reverted.
        server.move(steve, 3.0, 64.0, 0.0)
        assertEquals(0.0, steve.location.x)
        server.quit(steve)
        // Quitting lifted the freeze, so the new session moves freely until a tick replays the
        // sequence and freezes it again.
        val again = server.join("Steve")
        server.move(again, 3.0, 64.0, 0.0)
        assertEquals(3.0, again.location.x)
        server.tick()
        server.move(again, 6.0, 64.0, 0.0)
        assertEquals(3.0, again.location.x)
        // After the freeze's 10 ticks the move to x 6 goes through.
        server.tick(10)
        server.move(again, 6.0, 64.0, 0.0)
        assertEquals(6.0, again.location.x)
    }

    @Test
    fun `18 commands run from the console with placeholders`() {
        play("{type: command, commands: ['/say hi %player%', 'give %player% apple']}")
        // The server logs each command with a slash in front, so "/say hi Steve" shows the leading
        // slash of the first command was removed before dispatch.
        assertContains(log, "CONSOLE issued server command: /say hi Steve")
        assertContains(log, "CONSOLE issued server command: /give Steve apple")
    }

    @Test
    fun `19 wait delays the next step`() {
        // After 10 ticks the wait is still running; one more tick reaches the title.
        val steve = play("{type: wait, ticks: 10}", "{type: title, title: After}", ticks = 10)
        assertEquals(emptyList(), titles(steve))
        server.tick()
        assertEquals(listOf("After"), titles(steve))
    }

    @Test
    fun `20 an unknown step is skipped and a failing one logged, and playback goes on`() {
        // "dance" is dropped at load, so the dust particle becomes step #0; spawning dust throws
        // for want of colour data, which is logged, and playback still reaches the title.
        val steve = play("{type: dance}", "{type: particle, particle: dust}", "{type: title, title: Still}", ticks = 2)
        assertContains(log, "[WARNING] [AuraJoin] Skipping invalid step #0 in sequence 's': unknown type 'dance'.")
        assertTrue(log.any { it.startsWith("[WARNING] [AuraJoin] Step #0 in sequence 's' failed") })
        assertEquals(listOf("Still"), titles(steve))
    }

    @Test
    fun `21 placeholders, and PlaceholderAPI's while it is enabled`() {
        val text = "{type: actionbar, message: '%player% %displayname% %world% %online%/%max_players% %player_name%', duration: 1}"
        val steve = play(text)
        // Without PlaceholderAPI enabled %player_name% stays as written; 1/20 is one online player
        // of the server's 20 slots.
        assertEquals(listOf("actionbar: Steve Steve world 1/20 %player_name%"), steve.seen)
        // Marking PlaceholderAPI enabled is enough for the next playback to fill %player_name%.
        server.pluginManager.enabled += "PlaceholderAPI"
        val alex = server.join("Alex", "world_nether")
        server.tick()
        assertEquals(listOf("actionbar: Alex Alex world_nether 2/20 Alex"), alex.seen)
    }

    @Test
    fun `22 configured messages with markup and the prefix`() {
        start("messages: {prefix: '<red>[Mine] ', reload-success: '%prefix%<bold>Reloaded %count%'}\nsequences: {a: {}}")
        console("aurajoin reload")
        // The prefix markup is gone in the logged line, and %count% is the 1 loaded sequence.
        assertEquals("[Mine] Reloaded 1", log.last())
    }

    @Test
    fun `23 help for a bare or unknown subcommand`() {
        start()
        console("aurajoin")
        console("aurajoin nope")
        // Both a bare command and an unknown subcommand print the help header, hence 2.
        assertEquals(2, log.count { it == "[AuraJoin] Commands" })
        assertContains(log, "- /aurajoin reload Reloads the configuration.")
    }

    @Test
    fun `24 info shows the version from plugin yml`() {
        start()
        // "about" is expected to answer like info, with the version read from plugin.yml.
        console("aurajoin about")
        assertEquals(listOf("[AuraJoin] AuraJoin | Version 1.0.0", "[AuraJoin] Made by Example Studio"), log.takeLast(2))
    }

    @Test
    fun `25 reload stops playing sequences and re-reads the config`() {
        val steve = play("{type: bossbar, message: Boss, duration: 100}")
        writeConfig("sequences: {a: {}, b: {}, c: {}}")
        console("aurajoin reload")
        // The reload stopped Steve's playback, which hid its boss bar, before the three new
        // sequences were counted.
        assertTrue(steve.seen.last().startsWith("bossbar hidden: Boss"))
        assertEquals("[AuraJoin] Configuration reloaded successfully. Loaded 3 sequence(s).", log.last())
    }

    @Test
    fun `26 preview plays the best sequence without cooldown`() {
        start("settings: {cooldown: {enabled: true}}\nsequences: {default: {steps: [{type: title, title: Hi}]}}")
        // This first join plays and starts no cooldown.
        server.quit(server.join("Steve").also { server.tick() })
        val steve = server.join("Steve", "world", "aurajoin.preview")
        server.tick()
        // The second join has already shown "Hi" and started the cooldown, so the second "Hi"
        // comes from the preview, which ignores it.
        server.dispatchCommand(steve, "aurajoin preview")
        server.tick()
        assertContains(steve.seen, "[AuraJoin] Playing preview for sequence: default")
        assertEquals(listOf("Hi", "Hi"), titles(steve))
    }

    @Test
    fun `27 preview of a named sequence`() {
        start("sequences: {a: {}, vip: {permission: vip, steps: [{type: title, title: VIP}]}}")
        val alex = server.join("Alex", "world", "aurajoin.admin")
        // The name matches ignoring case, and the sequence plays though Alex lacks its "vip"
        // permission.
        server.dispatchCommand(alex, "aurajoin preview VIP")
        server.dispatchCommand(alex, "aurajoin preview nope")
        assertEquals(
            listOf("[AuraJoin] Playing preview for sequence: vip", "title: VIP | subtitle:  | ticks [10, 40, 20]", "[AuraJoin] Sequence not found: nope"),
            alex.seen
        )
    }

    @Test
    fun `28 list shows the sequences, highest priority first`() {
        // Sorted by priority, highest first; a and c tie at 1 and keep their config order.
        start("sequences: {a: {priority: 1, permission: x.y, steps: [{type: wait}]}, b: {priority: 5}, c: {priority: 1}}")
        console("aurajoin list")
        assertEquals(
            listOf(
                "[AuraJoin] Loaded sequences:",
                "- b priority=5 permission=<none> steps=0",
                "- a priority=1 permission=x.y steps=1",
                "- c priority=1 permission=<none> steps=0"
            ),
            log.takeLast(4)
        )
    }

    @Test
    fun `29 tab completion of subcommands and sequence names`() {
        start()
        val console = server.consoleSender
        assertEquals(listOf("help", "info", "about", "reload", "preview", "list"), server.tabComplete(console, "aurajoin "))
        assertEquals(listOf("reload"), server.tabComplete(console, "aurajoin RE"))
        // "first_join" comes from the bundled config that start writes.
        assertEquals(listOf("first_join"), server.tabComplete(console, "aurajoin preview f"))
        // Only preview takes a second argument, so "list f" offers nothing.
        assertEquals(emptyList(), server.tabComplete(console, "aurajoin list f"))
    }
}
