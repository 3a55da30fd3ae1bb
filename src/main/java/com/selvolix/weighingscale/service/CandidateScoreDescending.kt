/*
 * Orders Candidate values by score, highest score first.
 */
package com.selvolix.weighingscale.service

import java.util.Comparator

private val candidateScoreDescending: Comparator<Candidate> = compareByDescending<Candidate> { it.score }
