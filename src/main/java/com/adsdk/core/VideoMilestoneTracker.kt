package com.adsdk.core

/**
 * Tells which of the 25, 50 and 75 percent milestones a video has newly crossed; each is
 * returned once per tracker.
 */
class VideoMilestoneTracker {
    private val reached = mutableSetOf<Int>()

    @Synchronized
    fun update(positionMs: Int, durationMs: Int): List<Int> {
        if (durationMs <= 0) return emptyList()
        return MILESTONES.filter { positionMs.toLong() * 100 >= it.toLong() * durationMs && reached.add(it) }
    }

    private companion object {
        val MILESTONES = listOf(25, 50, 75)
    }
}
