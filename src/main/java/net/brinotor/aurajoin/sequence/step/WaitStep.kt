/*
 * A step that only returns its tick count, with negatives clamped to 0; from uses 20 when "ticks"
 * is missing or not a whole number.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep

data class WaitStep(
    private val ticks: Long
) : SequenceStep {
    override fun execute(context: SequenceContext): Long = ticks.coerceAtLeast(0L)

    companion object {
        fun from(values: Map<*, *>): WaitStep = WaitStep(values["ticks"]?.toString()?.toLongOrNull() ?: 20L)
    }
}
