/*
 * Sorts elements by VidCandidate score, highest first. Equal scores compare as 0, and
 * non-VidCandidate elements fail the cast.
 */
package com.selvolix.weighingscale.service

import java.util.Comparator

private class ScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aScore = (a as VidCandidate).score
        val bScore = (b as VidCandidate).score
        return bScore.compareTo(aScore) // higher score first
    }
}
