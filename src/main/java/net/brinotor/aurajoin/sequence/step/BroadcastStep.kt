/*
 * Sends one configured message to the whole server, after filling placeholders for the context's
 * player and parsing it with MessageUtil; execute always returns 0L.
 */
package net.brinotor.aurajoin.sequence.step

import net.brinotor.aurajoin.sequence.SequenceContext
import net.brinotor.aurajoin.sequence.SequenceStep
import net.brinotor.aurajoin.util.MessageUtil
import net.brinotor.aurajoin.util.PlaceholderUtil

data class BroadcastStep(private val message: String) : SequenceStep {
    override fun execute(context: SequenceContext): Long {
        val parsed = MessageUtil.parse(PlaceholderUtil.apply(context.player, message))
        context.plugin.server.sendMessage(parsed)
        return 0L
    }

    companion object {
        /**
         * A missing message key yields an empty message, and any other value is turned into text
         * with toString.
         */
        fun from(values: Map<*, *>): BroadcastStep = BroadcastStep(values["message"]?.toString().orEmpty())
    }
}
