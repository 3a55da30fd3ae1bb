/*
 * Holds one point, with longitude first and latitude second in the constructor.
 */
package com.selvolix.weighingscale.ui.pages

data class GeoPoint(val longitude: Double, val latitude: Double)
