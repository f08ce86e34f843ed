/*
 * Builds a registry of join sequences from the plugin config and picks which one plays for a
 * joining player. load() empties and refills both maps, parsing each sequence's steps through
 * loadSteps and then reading random groups, which checks its names against the sequences just
 * loaded. findBestSequence filters sequences through matches, which checks the first-join flag,
 * world list and permission. It tries first-join sequences first, then a random pick from the
 * default group, then the highest priority, then fallbacks. Lookups see nothing until load() has
 * run, and each reload replaces all earlier state.
 */
package net.brinotor.aurajoin.sequence

import net.brinotor.aurajoin.AuraJoinPlugin
import net.brinotor.aurajoin.sequence.step.ActionbarStep
import net.brinotor.aurajoin.sequence.step.BossbarStep
import net.brinotor.aurajoin.sequence.step.BroadcastStep
import net.brinotor.aurajoin.sequence.step.CommandStep
import net.brinotor.aurajoin.sequence.step.EffectStep
import net.brinotor.aurajoin.sequence.step.FireworkStep
import net.brinotor.aurajoin.sequence.step.FreezeStep
import net.brinotor.aurajoin.sequence.step.ParticleStep
import net.brinotor.aurajoin.sequence.step.SoundStep
import net.brinotor.aurajoin.sequence.step.TitleStep
import net.brinotor.aurajoin.sequence.step.WaitStep
import net.brinotor.aurajoin.util.LoggerUtil

import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Player

class SequenceManager(private val plugin: AuraJoinPlugin) {
    /**
     * Keys are lowercased names and iteration follows config order, so "Vip" and "vip" collapse
     * into one entry and the later one wins.
     */
    private val loadedSequences = linkedMapOf<String, Sequence>()
    private val randomGroups = linkedMapOf<String, RandomGroup>()

    val sequences: Collection<Sequence>
        get() = loadedSequences.values

    fun load() {
        loadedSequences.clear()
        randomGroups.clear()
        val section = plugin.config.getConfigurationSection("sequences")
        if (section == null) {
            LoggerUtil.warn(plugin, "No sequences section found in config.yml.")
            return
        }

        for (name in section.getKeys(false)) {
            val sequenceSection = section.getConfigurationSection(name)
            if (sequenceSection == null) {
                LoggerUtil.warn(plugin, "Sequence '$name' is not a configuration section.")
                continue
            }

            // A blank permission means matches skips the permission check entirely.
            val permission = sequenceSection.getString("permission", "") ?: ""
            val priority = sequenceSection.getInt("priority", 0)
            // An empty world set lets the sequence match in any world; names are lowercased to
            // compare with the player's lowercased world name.
            val worlds = sequenceSection.getStringList("worlds")
                .map { it.lowercase() }
                .filter { it.isNotBlank() }
                .toSet()
            val firstJoinOnly = sequenceSection.getBoolean("first-join-only", false)
            val steps = loadSteps(name, sequenceSection)
            loadedSequences[name.lowercase()] = Sequence(name, permission, priority, worlds, firstJoinOnly, steps)
        }

        // Runs after the loop because group validation warns about names missing from
        // loadedSequences.
        loadRandomGroups()

        if (loadedSequences.isEmpty()) {
            LoggerUtil.warn(plugin, "No valid sequences were loaded.")
        }
    }

    fun getSequence(name: String): Sequence? = loadedSequences[name.lowercase()]

    fun findBestSequence(player: Player, firstJoin: Boolean = false): Sequence {
        if (firstJoin) {
            val configuredFirst = getSequence(plugin.configManager.firstJoinSequence)
            // The configured first-join sequence need not be marked firstJoinOnly, but it still
            // has to pass the world and permission checks.
            if (configuredFirst != null && matches(configuredFirst, player, firstJoin)) {
                return configuredFirst
            }

            // Ties on priority go to the name that sorts last, case-sensitively: priority 5
            // "alpha" and "beta" returns "beta".
            val highestFirstJoin = loadedSequences.values
                .filter { it.firstJoinOnly }
                .filter { matches(it, player, firstJoin) }
                .maxWithOrNull(compareBy<Sequence> { it.priority }.thenBy { it.name })
            if (highestFirstJoin != null) {
                return highestFirstJoin
            }
        }

        // First-join-only sequences are excluded here, so a first join with no first-join match
        // still falls through to regular sequences.
        val eligible = loadedSequences.values
            .filterNot { it.firstJoinOnly }
            .filter { matches(it, player, firstJoin) }
        val randomized = chooseFromRandomGroup(plugin.configManager.defaultRandomGroup, eligible)
        // Only the first two options are filtered by matches; the default sequence and the first
        // loaded sequence are returned without checking world or permission, and the last resort
        // has no steps.
        return randomized
            ?: eligible.maxWithOrNull(compareBy<Sequence> { it.priority }.thenBy { it.name })
            ?: getSequence(plugin.configManager.defaultSequence)
            ?: loadedSequences.values.firstOrNull()
            ?: Sequence("empty", "", 0, emptySet(), false, emptyList())
    }

    private fun loadSteps(sequenceName: String, sequenceSection: ConfigurationSection): List<SequenceStep> {
        val rawSteps = sequenceSection.getMapList("steps")
        val steps = mutableListOf<SequenceStep>()

        rawSteps.forEachIndexed { index, rawStep ->
            val type = rawStep["type"]?.toString()?.lowercase()
            val step = when (type) {
                "subtitle" -> TitleStep.from(rawStep)
                "broadcast" -> BroadcastStep.from(rawStep)
                "effect" -> EffectStep.from(rawStep)
                "freeze" -> FreezeStep.from(rawStep)
                "firework" -> FireworkStep.from(rawStep, plugin)
                "wait" -> WaitStep.from(rawStep)
                "bossbar" -> BossbarStep.from(rawStep)
                "sound" -> SoundStep.from(rawStep)
                "title" -> TitleStep.from(rawStep)
                "actionbar" -> ActionbarStep.from(rawStep)
                "command" -> CommandStep.from(rawStep)
                "particle" -> ParticleStep.from(rawStep)
                else -> {
                    LoggerUtil.warn(
                        plugin,
                        "Skipping invalid step #$index in sequence '$sequenceName': unknown type '$type'."
                    )
                    null
                }
            }

            // Steps keep their config order, and unknown types leave no gap.
            if (step != null) steps.add(step)
        }

        return steps
    }

    /**
     * Returns the original-case names, sorted case-sensitively.
     */
    fun sequenceNames(): List<String> = loadedSequences.values.map { it.name }.sorted()

    private fun loadRandomGroups() {
        // Without this section no groups exist, and nothing is logged.
        val groups = plugin.config.getConfigurationSection("random-groups") ?: return
        for (name in groups.getKeys(false)) {
            val names = groups.getStringList("$name.sequences")
                .map { it.lowercase() }
                .filter { it.isNotBlank() }
            if (names.isEmpty()) {
                LoggerUtil.warn(plugin, "Random group '$name' does not contain any sequences.")
                continue
            }

            // Unknown names only warn and stay in the group; they are simply never found among
            // eligible sequences at pick time.
            names.forEach { sequenceName ->
                if (!loadedSequences.containsKey(sequenceName)) {
                    LoggerUtil.warn(plugin, "Random group '$name' references unknown sequence '$sequenceName'.")
                }
            }

            randomGroups[name.lowercase()] = RandomGroup(name, names)
        }
    }

    private fun chooseFromRandomGroup(groupName: String, eligible: List<Sequence>): Sequence? {
        if (groupName.isBlank()) return null
        val group = randomGroups[groupName.lowercase()]
        if (group == null) {
            // Logged on every join while the configured group is missing.
            LoggerUtil.warn(plugin, "Default random group '$groupName' does not exist.")
            return null
        }

        // Keyed by lowercase name because group members were lowercased when loaded.
        val eligibleByName = eligible.associateBy { it.name.lowercase() }
        // Keeps duplicates, so a group listing [a, a, b] picks a two times in three.
        val candidates = group.sequenceNames.mapNotNull { eligibleByName[it] }
        if (candidates.isEmpty()) {
            LoggerUtil.warn(plugin, "Random group '${group.name}' has no eligible sequences for this join.")
            return null
        }

        return candidates.random()
    }

    /**
     * All three conditions must pass; a failure on any one rejects the sequence.
     */
    private fun matches(sequence: Sequence, player: Player, firstJoin: Boolean): Boolean {
        if (sequence.firstJoinOnly && !firstJoin) return false
        if (sequence.worlds.isNotEmpty() && player.world.name.lowercase() !in sequence.worlds) return false
        if (sequence.permission.isNotBlank() && !player.hasPermission(sequence.permission)) return false
        return true
    }
}
