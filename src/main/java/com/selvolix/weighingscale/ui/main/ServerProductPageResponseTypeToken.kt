/*
 * Gson TypeToken subclass that captures ServerProductPageResponse as a reflectable type for
 * deserialization.
 */
package com.selvolix.weighingscale.ui.main

import com.google.gson.reflect.TypeToken

private class ServerProductPageResponseTypeToken : TypeToken<ServerProductPageResponse>()
