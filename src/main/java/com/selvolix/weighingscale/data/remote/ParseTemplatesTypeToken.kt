/*
 * Supplies Gson a TypeToken of Any, carrying no specific element type.
 */
package com.selvolix.weighingscale.data.remote

import com.google.gson.reflect.TypeToken

class ParseTemplatesTypeToken : TypeToken<Any>()
