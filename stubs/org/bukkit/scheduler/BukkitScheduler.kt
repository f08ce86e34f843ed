// Stand-in for Paper's scheduler, counted in ticks: the stand-in Server calls tick().
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

interface BukkitTask {
    val isCancelled: Boolean

    fun cancel()
}

class BukkitScheduler {
    private class Task(val plugin: JavaPlugin, val runnable: Runnable, var due: Long, val period: Long) : BukkitTask {
        override var isCancelled = false

        override fun cancel() {
            isCancelled = true
        }
    }

    private val tasks = mutableListOf<Task>()
    private var currentTick = 0L

    fun runTaskLater(plugin: JavaPlugin, task: Runnable, delay: Long): BukkitTask = schedule(plugin, task, delay, 0L)

    // Even a delay of 0 waits for the next tick, as on a real server.
    internal fun schedule(plugin: JavaPlugin, runnable: Runnable, delay: Long, period: Long): BukkitTask =
        Task(plugin, runnable, currentTick + delay.coerceAtLeast(1L), period).also { tasks += it }

    /** Runs what is due, in the order it was scheduled; a repeating task is due again a period later. */
    fun tick() {
        currentTick++
        for (task in tasks.filter { it.due <= currentTick }) {
            if (task.isCancelled) continue
            if (task.period > 0) task.due += task.period else tasks.remove(task)
            task.runnable.run()
        }
        tasks.removeAll { it.isCancelled }
    }

    internal fun cancelTasks(plugin: JavaPlugin) = tasks.filter { it.plugin === plugin }.forEach { it.cancel() }
}

abstract class BukkitRunnable : Runnable {
    private var task: BukkitTask? = null

    fun runTaskTimer(plugin: JavaPlugin, delay: Long, period: Long): BukkitTask =
        plugin.server.scheduler.schedule(plugin, this, delay, period.coerceAtLeast(1L)).also { task = it }

    fun cancel() {
        task?.cancel()
    }
}
