package com.obvelin.obvelin.realtime

/**
 * RANSOMWARE HEURISTIC - "canary" detector.
 *
 * Ransomware's signature move is a burst of file changes across MANY distinct files in a very
 * short window (encrypt-and-rename sweep). This canary counts only file *change* events (path and
 * timestamp - never file contents) within a sliding window; if distinct paths touched within
 * [windowMs] reach [threshold], it flags a likely encryption sweep in progress.
 */
class RansomwareCanary(private val threshold: Int = 3, private val windowMs: Long = 5000L) {

    /**
     * Kept in arrival order. Eviction only from the front assumes now never decreases between
     * calls.
     */
    private val changes = ArrayDeque<Pair<String, Long>>()

    /**
     * Records one change event. Returns true if the burst threshold is now met.
     * Pure/deterministic for a given [path] + [now] sequence - synthetically testable.
     */
    fun record(path: String, now: Long): Boolean {
        changes.addLast(path to now)
        // Evict anything that's aged out of the sliding window
        while (changes.isNotEmpty() && now - changes.first().second > windowMs) changes.removeFirst()
        // Count DISTINCT files: re-saving the same file doesn't count, only spread-out encryption does
        val distinct = changes.map { it.first }.toSet().size
        // With defaults, a at 0, b at 1000 and c at 5000 give 3 distinct, so true. c at 5001
        // instead evicts a, leaving 2.
        return distinct >= threshold
    }

    /** Clears tracked changes so the next burst is counted from scratch. */
    fun reset() = changes.clear()
}
