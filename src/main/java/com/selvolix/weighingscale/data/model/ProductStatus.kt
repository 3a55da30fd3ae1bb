/*
 * The three states a product can be in, with no display labels.
 */
package com.selvolix.weighingscale.data.model

enum class ProductStatus { ACTIVE, INACTIVE, DELETED }
