/*
 * Single-callback interface that supplies the Bitmap for a given landmark waypoint.
 */
package com.fenterio.vmms.android.interfaces;

import android.graphics.Bitmap;

import com.fenterio.vmms.wayfinding.model.Waypoint;

public interface WalkingPathOverlayDelegate {

    Bitmap imageForLandmark(Waypoint waypoint);
}
