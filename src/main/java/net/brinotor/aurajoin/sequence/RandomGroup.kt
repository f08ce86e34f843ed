/*
 * Value type pairing a group name with its sequence names.
 */
package net.brinotor.aurajoin.sequence

data class RandomGroup(
    val name: String,
    val sequenceNames: List<String>
)
