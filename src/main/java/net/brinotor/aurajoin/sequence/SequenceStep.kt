package net.brinotor.aurajoin.sequence

/**
 * One executable unit inside an animation sequence.
 *
 * Steps execute only when [SequencePlayer] reaches them, so pauses happen by returning a delay in
 * ticks instead of sleeping inside a step.
 */
interface SequenceStep {

    /**
     * Executes the step immediately.
     *
     * Return the number of ticks to wait before the next step. Visual effects owned by the step
     * can continue before or after that delay. Steps that create timers or temporary UI should
     * release them through [SequenceContext.track] or [SequenceContext.trackCleanup].
     *
     * @param context the active playback context
     * @return ticks to wait before running the next step
     */
    fun execute(context: SequenceContext): Long
}
