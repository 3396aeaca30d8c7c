// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.annotations;

/** A point annotation; only used as a type here. */
public class Marker {
}
