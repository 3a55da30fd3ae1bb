/*
 * Gives Gson the full generic type List<Product> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Product

class ProductListToken : TypeToken<List<out Product>>()
