/*
 * Value type holding one sequence's settings and its steps.
 */
package net.brinotor.aurajoin.sequence

data class Sequence(
    val name: String,
    val permission: String,
    val priority: Int,
    val worlds: Set<String>,
    val firstJoinOnly: Boolean,
    val steps: List<SequenceStep>
)
