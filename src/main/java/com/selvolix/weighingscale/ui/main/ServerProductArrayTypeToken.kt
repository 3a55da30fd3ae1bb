/*
 * Gson TypeToken subclass that captures ServerProductArrayResponse as a reflectable type for
 * deserialization.
 */
package com.selvolix.weighingscale.ui.main

import com.google.gson.reflect.TypeToken

private class ServerProductArrayTypeToken : TypeToken<ServerProductArrayResponse>()
