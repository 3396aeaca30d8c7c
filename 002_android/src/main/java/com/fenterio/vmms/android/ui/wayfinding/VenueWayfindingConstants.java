/*
 * Icon identifier strings for wayfinding start and end markers; the private constructor prevents
 * instantiation.
 */
package com.fenterio.vmms.android.ui.wayfinding;

public class VenueWayfindingConstants {
    private VenueWayfindingConstants() {}
    public static final String kWayfindingStartPointIconIdentifier = "icon-wayfinding-start";
    public static final String kWayfindingEndPointIconIdentifier = "icon-wayfinding-end";
}
