/*
 * Orders map entries by their Int value from highest to lowest, so the most frequent entries come
 * first.
 */
package com.example.materialkeyboard

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CountDescendingComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int {
        return compareValues(b.value, a.value)
    }
}
