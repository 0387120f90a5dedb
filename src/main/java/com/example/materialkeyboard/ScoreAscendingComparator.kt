/*
 * Orders pairs by their Double second component from lowest to highest, so the smallest scores
 * come first.
 */
package com.example.materialkeyboard

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ScoreAscendingComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int {
        return compareValues(a.second, b.second)
    }
}
