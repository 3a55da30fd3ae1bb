/*
 * Formats a raw vendor id as four-digit uppercase hex, e.g. 255 gives 0x00FF.
 */
package com.selvolix.weighingscale.service

private val vendorIdIntLabel: (Int) -> String = { id -> "0x" + "%04X".format(id) }
