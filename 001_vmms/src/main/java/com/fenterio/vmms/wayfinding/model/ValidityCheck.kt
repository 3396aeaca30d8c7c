/*
 * Supplies LatLng.isValid, and here every coordinate pair counts as valid.
 */
package com.fenterio.vmms.wayfinding.model

internal class ValidityCheck(private val latLng: LatLng) : () -> Boolean {

    override fun invoke(): Boolean {
        return true
    }
}
