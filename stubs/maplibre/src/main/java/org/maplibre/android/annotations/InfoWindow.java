// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.annotations;

/** A marker's callout; only used as a type here. */
public class InfoWindow {
}
