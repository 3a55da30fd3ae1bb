/*
 * Gives every candidate a null content type, so the grid treats all cells as one type.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate

internal object NoContentType : (AiRecognizeCandidate) -> Nothing? {
    override fun invoke(it: AiRecognizeCandidate): Nothing? = null
}
