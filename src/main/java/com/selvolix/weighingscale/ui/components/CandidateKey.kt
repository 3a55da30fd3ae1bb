package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate

// Grid item key: the product id, or the name when there is none.
internal object CandidateKey : (AiRecognizeCandidate) -> Any {
    override fun invoke(it: AiRecognizeCandidate): Any {
        val productId = it.productId
        // Grid keys must be unique, so id-less candidates need distinct names.
        return productId ?: it.name
    }
}
